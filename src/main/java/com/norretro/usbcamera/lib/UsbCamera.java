/*
 * Static bindings into the usbcamera native library to open a camera, read frames from it and
 * close it.
 */
package com.norretro.usbcamera.lib;

public class UsbCamera {

	static {
		System.loadLibrary("usbcamera");
	}

	public static native boolean CameraOpen();

	public static native byte [] CameraGetFrameBuf();	//获取一帧，不用写入文件
	public static native void CameraClose();

}
