/*
 * Builds the app's paths on external storage, under MJPEGDEMO with Photo and Video folders. File
 * names are the current time to the second, so two calls within the same second give the same
 * name. It also reports free space and writes photo bytes to disk.
 */
package com.norretro.usbcamera.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PathConfig {

	private static final String TAG = "PathConfig";
	private static final String parentName = "MJPEGDEMO";

	/**
	 * Free space on external storage, in MB.
	 */
	public static long getSdcardAvilibleSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Integer division rounds down, so 1.5 MB free reports as 1.
		return stat.getAvailableBytes() / (1024 * 1024);
	}

	public static String getVideoDir() {
		return Environment.getExternalStorageDirectory() + "/" + parentName + "/Video";
	}

	/**
	 * The path of a new photo, named by the time.
	 */
	public static String getPhotoPath() {
		return Environment.getExternalStorageDirectory() + "/" + parentName + "/Photo/" + getTimeName() + ".jpg";
	}

	/**
	 * The path of a new recording, named by the time; its folder is made here, since the recorder
	 * writes straight to the path.
	 */
	public static String getLW83VideoPath() {
		new File(getVideoDir()).mkdirs();
		return getVideoDir() + "/" + getTimeName() + ".avi";
	}

	private static String getTimeName() {
		// The name is always 14 digits, so sorting names as text sorts them by time. openPlayback
		// relies on this.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
	}

	public static void savePhoto(Context context, String path, byte[] data) {
		File file = new File(path);
		// The folders are made here. A write failure is only logged, and the caller gets no signal
		// of it.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save photo failed: " + path, e);
		}
	}
}
