/*
 * Stand-in part: the picture of a camera that can't be had here, as a folder of .jpg files, handed
 * out one file at a time in name order, looping. Used by the two camera stand-ins.
 */
package com.norretro.usbcamera.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

class FrameFolder {

	/** 15 frames a second. */
	static final long FRAME_MILLIS = 1000 / 15;

	private final ArrayList<File> files = new ArrayList<File>();
	private int next = 0;

	/**
	 * @param setting the system property that names the folder
	 */
	FrameFolder(String setting) {
		String folder = System.getProperty(setting);
		File[] found = (folder == null) ? null : new File(folder).listFiles();
		if (found != null) {
			for (File file : found) {
				if (file.getName().toLowerCase().endsWith(".jpg")) {
					files.add(file);
				}
			}
		}
		Collections.sort(files);
	}

	/** No folder, or none of its files a .jpg: no camera attached. */
	boolean isEmpty() {
		return files.isEmpty();
	}

	byte[] next() {
		try {
			return Files.readAllBytes(files.get(next++ % files.size()).toPath());
		} catch (IOException e) {
			return new byte[0];
		}
	}
}
