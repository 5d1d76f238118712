/*
 * Shows a live camera picture on MySurfaceView and offers buttons for a photo, a video, playback
 * and a resolution setting. The source is chosen on each resume. If UsbCamera opens, a worker
 * thread decodes its JPEG frames onto the surface. Otherwise ICameraOperation captures and draws
 * the frames itself. ICameraOperation and CmdSocket report back through mHandler with numeric
 * codes, which become toasts, sounds or the stored resolution list. The isUsbStop flag is shared
 * by onPause and the USB thread, and it is what ends that thread's loop.
 */
package com.norretro.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.norretro.usbcamera.lib.MySurfaceView;
import com.norretro.usbcamera.lib.UsbCamera;
import com.norretro.usbcamera.util.PathConfig;
import com.norretro.usbcamera.util.SoundPlay;
import com.zennora.icamera.CmdSocket;
import com.zennora.icamera.ICameraOperation;
import com.zennora.icamera.VideoPlayer;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {

	private MySurfaceView mSurfaceView;
	private SoundPlay mSoundPlay;
	private ICameraOperation mCameraOperation;
	private CmdSocket mCmdSocket;
	private ArrayList<String> mResolutions = null; //最后收到的分辨率列表
	/**
	 * Starts true. It is cleared by startUsbThread and set again by onPause, so the USB loop runs
	 * only between those two calls. The main thread writes it and the USB thread reads it.
	 */
	private boolean isUsbStop = true;

	/**
	 * This handler is built without a Looper argument, so it runs messages on the thread that
	 * creates the activity, which is the main thread. Codes not listed fall to default and are
	 * ignored, such as the 0 and 1 that CmdSocketTest sees sendCommand post.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				showToast("Camera connected");
				break;
			case 57:
				showToast("Not enough storage");
				break;
			case 80:
				showToast("Setting done");
				break;
			case 81:
				showToast("Setting failed");
				break;
			case 17:
				mSoundPlay.playRecStart();
				break;
			case 19:
				mSoundPlay.playRecStop();
				break;
			case 82:
				// CmdSocket refills the same list at its next query, so a copy is kept.
				mResolutions = new ArrayList<String>((ArrayList<String>) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mSurfaceView = (MySurfaceView) findViewById(R.id.mSurfaceView);
		ClickListener listener = new ClickListener();
		findViewById(R.id.iv_Main_TakePhoto).setOnClickListener(listener);
		findViewById(R.id.iv_Main_TakeVideo).setOnClickListener(listener);
		findViewById(R.id.iv_Main_Playback).setOnClickListener(listener);
		findViewById(R.id.iv_Main_Setting).setOnClickListener(listener);

		mSoundPlay = new SoundPlay(this);
		// The surface view must already be found at this point, because ICameraOperation draws its
		// frames on the same MySurfaceView that the USB thread uses.
		mCameraOperation = new ICameraOperation(this, mHandler, mSurfaceView);
		mCmdSocket = new CmdSocket(this, mHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A USB camera that opens takes priority. The command thread starts in both cases, and
		// this runs on every resume, which is why onPause stops the capture again.
		if (UsbCamera.CameraOpen()) {
			startUsbThread();
		} else {
			mCameraOperation.startCapture();
		}
		mCameraOperation.startCmdThread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isUsbStop = true;
		mCameraOperation.stopCapture();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCameraOperation.stopCmdSocket();
		mCmdSocket.stopSocket();
		mSoundPlay.release();
	}

	/**
	 * The USB camera's frames go to the surface until pause, then the camera is closed.
	 */
	private void startUsbThread() {
		isUsbStop = false;
		new Thread(new Runnable() {
			public void run() {
				while (!isUsbStop) {
					byte[] data = UsbCamera.CameraGetFrameBuf();
					// Null or empty buffers are skipped, and so are bytes that do not decode as an
					// image, so the surface keeps its last frame. The loop polls without sleeping.
					if ((data != null) && (data.length > 0)) {
						Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bmp != null) {
							mSurfaceView.setBitmap(bmp);
						}
					}
				}
				// The close runs only after the loop has seen the flag, and on this same thread,
				// so it can never overlap a frame read.
				UsbCamera.CameraClose();
			}
		}).start();
	}

	/**
	 * Opens VideoPlayer on the newest recording; the names are times, so the newest sorts last.
	 */
	private void openPlayback() {
		String newest = null;
		File[] files = new File(PathConfig.getVideoDir()).listFiles();
		if (files != null) {
			for (File file : files) {
				// Whole paths are compared, but they all share the folder, so this orders by file
				// name. The fixed-width yyyyMMddHHmmss names from PathConfig sort in the same
				// order as their times. A missing folder gives null from listFiles and ends up at
				// the toast.
				if (file.getName().endsWith(".avi") && ((newest == null) || (file.getPath().compareTo(newest) > 0))) {
					newest = file.getPath();
				}
			}
		}
		if (newest == null) {
			showToast("No recording yet");
			return;
		}
		Intent intent = new Intent(this, VideoPlayer.class);
		intent.putExtra("videoPath", newest);
		startActivity(intent);
	}

	private void showResolutionDialog() {
		if ((mResolutions == null) || mResolutions.isEmpty()) {
			Toast.makeText(this, R.string.str_no_resolution, Toast.LENGTH_SHORT).show();
			return;
		}
		// The array is taken here, so a later message 82 that replaces the list cannot shift the
		// indexes that the click handler uses.
		final String[] items = mResolutions.toArray(new String[0]);
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_set_resolution)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each item is "WIDTH*HEIGHT", as CmdSocket lists them.
						String[] size = items[which].split("\\*");
						// The item "640*480" sends width 640 and height 480. The outcome comes
						// back as message 80 or 81 and is shown as a toast.
						mCmdSocket.sendCMD(CmdSocket.CMD_SET_CAMERA_RESOLUTION, null, null, 0,
								Integer.parseInt(size[0]), Integer.parseInt(size[1]));
					}
				}).show();
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_Main_TakePhoto:
				// The shutter sound plays at the click itself. The record sounds instead come
				// later, through messages 17 and 19.
				mSoundPlay.playShutter();
				mCameraOperation.takePhoto();
				break;
			case R.id.iv_Main_TakeVideo:
				mCameraOperation.takeVideoRecord();
				break;
			case R.id.iv_Main_Playback:
				openPlayback();
				break;
			case R.id.iv_Main_Setting:
				showResolutionDialog();
				break;
			default:
				break;
			}
		}
	}
}
