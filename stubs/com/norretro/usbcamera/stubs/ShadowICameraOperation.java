/*
 * Stand-in for the WiFi camera SDK's native library ("icamera"), as a Robolectric shadow of
 * ICameraOperation's static natives.
 * - The camera is the folder of .jpg files that the system property "icamera.frames" names; without
 *   one no camera is attached. It serves a frame every 1/15 s and nothing between frames.
 * - Recordings are in this stand-in's own plain format (DataOutputStream, big-endian): an int, the
 *   frame rate, then each frame as an int length followed by its JPEG bytes. They hold no sound.
 * - The command channel, which opens to an attached camera only, is the camera's UART: it answers
 *   each command with what was sent to it.
 * - The settings are accepted while the channel is open and the value is usable; the sizes are
 *   those that this camera has.
 */
package com.norretro.usbcamera.stubs;

import android.util.Log;

import com.zennora.icamera.ICameraOperation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

@Implements(ICameraOperation.class)
public class ShadowICameraOperation {

	private static final String TAG = "icamera-stand-in";

	/** The camera's sizes: width, height, frames a second. */
	private static final int[][] SIZES = { { 320, 240, 30 }, { 640, 480, 30 }, { 1280, 720, 25 } };

	private static FrameFolder camera = null;
	private static long nextFrameTime = 0;

	private static int recordRate = 15;
	private static DataOutputStream recording = null;

	private static int playRate = 15;
	private static ArrayList<byte[]> playFrames = null;

	private static boolean channelOpen = false;
	private static final LinkedList<byte[]> answers = new LinkedList<byte[]>();

	// ---- stream

	@Implementation
	protected static synchronized int iCameraServerStart() {
		camera = new FrameFolder("icamera.frames");
		nextFrameTime = 0;
		if (camera.isEmpty()) {
			camera = null;
			return -1;
		}
		return 1;
	}

	@Implementation
	protected static synchronized byte[] iCameraGetFrame() {
		long now = System.currentTimeMillis();
		if ((camera == null) || (now < nextFrameTime)) {
			return new byte[0];
		}
		nextFrameTime = now + FrameFolder.FRAME_MILLIS;
		return camera.next();
	}

	@Implementation
	protected static synchronized void iCameraServerStop() {
		camera = null;
	}

	// ---- recorder

	@Implementation
	protected static synchronized void iCameraRecSetParams(int width, int height, int frameCount) {
		recordRate = frameCount;
	}

	@Implementation
	protected static synchronized void iCameraRecStart(String filepath) {
		try {
			recording = new DataOutputStream(new FileOutputStream(filepath));
			recording.writeInt(recordRate);
		} catch (IOException e) {
			Log.e(TAG, "can't record to " + filepath, e);
			recording = null;
		}
	}

	@Implementation
	protected static synchronized void iCameraRecInsertData(byte[] data, int len) {
		if (recording == null) {
			return;
		}
		try {
			recording.writeInt(len);
			recording.write(data, 0, len);
		} catch (IOException e) {
			Log.e(TAG, "recording failed", e);
		}
	}

	/** The second call at a stop finds nothing open and does nothing. */
	@Implementation
	protected static synchronized void iCameraRecStop() {
		if (recording == null) {
			return;
		}
		try {
			recording.close();
		} catch (IOException e) {
			Log.e(TAG, "recording failed", e);
		}
		recording = null;
	}

	// ---- player

	@Implementation
	protected static synchronized void iCameraOpenFile(String filepath) {
		playFrames = new ArrayList<byte[]>();
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(filepath));
			try {
				playRate = in.readInt();
				while (true) {
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					playFrames.add(frame);
				}
			} finally {
				in.close();
			}
		} catch (EOFException e) {
			// the end of the file, or of a frame cut short
		} catch (IOException e) {
			Log.e(TAG, "can't open " + filepath, e);
		}
	}

	@Implementation
	protected static synchronized double iCameraGetTotalTime() {
		return (playFrames == null) ? 0 : (double) playFrames.size() / playRate;
	}

	@Implementation
	protected static synchronized byte[] iCameraGetOneSecond(double sec) {
		int index = (int) (sec * playRate);
		if ((playFrames == null) || (index < 0) || (index >= playFrames.size())) {
			return new byte[0];
		}
		return playFrames.get(index);
	}

	@Implementation
	protected static synchronized void iCameraCloseFile() {
		playFrames = null;
	}

	@Implementation
	protected static void iCameraOpenVoice() {
	}

	@Implementation
	protected static void iCameraCloseVoice() {
	}

	// ---- command channel

	/** The channel opens only to an attached camera. */
	@Implementation
	protected static synchronized int iCameraInitSocket() {
		channelOpen = !new FrameFolder("icamera.frames").isEmpty();
		return channelOpen ? 1 : -1;
	}

	@Implementation
	protected static synchronized void iCameraInsertCmdData(byte[] writeBuffer, int dataLen, int type, byte cmd) {
		if (channelOpen) {
			answers.add(Arrays.copyOf(writeBuffer, dataLen));
		}
	}

	@Implementation
	protected static synchronized byte[] iCameraGetCmdData() {
		return (channelOpen && !answers.isEmpty()) ? answers.poll() : new byte[0];
	}

	@Implementation
	protected static synchronized int iCameraCloseSocket() {
		channelOpen = false;
		answers.clear();
		return 1;
	}

	// ---- settings

	@Implementation
	protected static synchronized int sendChangeName(String newName) {
		return (channelOpen && (newName != null) && !newName.isEmpty()) ? 1 : 0;
	}

	@Implementation
	protected static synchronized int sendChangePassword(String newPass) {
		return (channelOpen && (newPass != null) && !newPass.isEmpty()) ? 1 : 0;
	}

	@Implementation
	protected static synchronized int sendClearPassword() {
		return channelOpen ? 1 : 0;
	}

	@Implementation
	protected static synchronized int sendReboot() {
		return channelOpen ? 1 : 0;
	}

	/** The size list: a count, then width and height (low byte first) and the rate of each. */
	@Implementation
	protected static synchronized byte[] getResolution() {
		if (!channelOpen) {
			return new byte[0];
		}
		byte[] list = new byte[1 + SIZES.length * 5];
		list[0] = (byte) SIZES.length;
		for (int i = 0; i < SIZES.length; i++) {
			list[i * 5 + 1] = (byte) SIZES[i][0];
			list[i * 5 + 2] = (byte) (SIZES[i][0] >> 8);
			list[i * 5 + 3] = (byte) SIZES[i][1];
			list[i * 5 + 4] = (byte) (SIZES[i][1] >> 8);
			list[i * 5 + 5] = (byte) SIZES[i][2];
		}
		return list;
	}

	@Implementation
	protected static synchronized int sendChangeResolution(int width, int height, int fps) {
		for (int[] size : SIZES) {
			if (channelOpen && (size[0] == width) && (size[1] == height)) {
				return 1;
			}
		}
		return 0;
	}
}
