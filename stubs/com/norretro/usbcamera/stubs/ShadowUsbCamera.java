/*
 * Stand-in for the USB camera's native library ("usbcamera"), as a Robolectric shadow of
 * UsbCamera's static natives. The camera is the folder of .jpg files that the system property
 * "usbcamera.frames" names; without one no USB camera is attached. A read waits for the next
 * frame time (15 frames a second), as a camera's would.
 */
package com.norretro.usbcamera.stubs;

import com.norretro.usbcamera.lib.UsbCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbCamera.class)
public class ShadowUsbCamera {

	private static FrameFolder camera = null;
	private static long nextFrameTime = 0;

	@Implementation
	protected static synchronized boolean CameraOpen() {
		camera = new FrameFolder("usbcamera.frames");
		if (camera.isEmpty()) {
			camera = null;
		}
		return camera != null;
	}

	@Implementation
	protected static byte[] CameraGetFrameBuf() {
		long wait;
		synchronized (ShadowUsbCamera.class) {
			wait = nextFrameTime - System.currentTimeMillis();
			nextFrameTime = System.currentTimeMillis() + Math.max(wait, 0) + FrameFolder.FRAME_MILLIS;
		}
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (ShadowUsbCamera.class) {
			return (camera == null) ? new byte[0] : camera.next();
		}
	}

	@Implementation
	protected static synchronized void CameraClose() {
		camera = null;
	}
}
