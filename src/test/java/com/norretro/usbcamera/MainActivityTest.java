/*
 * Exercises MainActivity end to end under Robolectric. The camera picture comes from the
 * Host.FRAMES folder. That folder is named through the icamera.frames property for the
 * ICameraOperation path, or through usbcamera.frames for the USB path, and free space is set
 * through Host.storage. Tests click the buttons and use Host.pass so the camera threads run and
 * their messages reach the handler. Results are read through Robolectric shadows for toasts,
 * sounds, dialogs and started activities, and through private fields read by reflection.
 */
package com.norretro.usbcamera;

import static com.norretro.usbcamera.Host.field;
import static com.norretro.usbcamera.Host.files;
import static com.norretro.usbcamera.Host.pass;
import static com.norretro.usbcamera.Host.toastShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;

import com.norretro.usbcamera.util.PathConfig;
import com.zennora.icamera.ICameraOperation;
import com.zennora.icamera.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;

	/** Starts the app on the WiFi camera stand-in, with enough storage or none. */
	private MainActivity start(boolean storage) {
		// The property is set before setup, which runs onCreate and onResume, so the capture
		// started there finds the folder.
		System.setProperty("icamera.frames", Host.FRAMES);
		if (storage) {
			// With false, no stats are registered, and photoAndVideoNeedStorage expects the
			// storage toast.
			Host.storage(1000);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * This is the last frame set on the surface. Comparing object identity shows whether new
	 * frames are still arriving.
	 */
	private Object frameOn(MainActivity activity) throws Exception {
		return field(field(activity, "mSurfaceView"), "mBitmap");
	}

	private SoundPool sounds(MainActivity activity) throws Exception {
		return (SoundPool) field(field(activity, "mSoundPlay"), "mSoundPool");
	}

	@After
	public void tearDown() throws InterruptedException {
		// the capture thread clears its stop flag when it begins, so it is let begin first
		pass(200);
		controller.pause().stop().destroy();
		System.clearProperty("icamera.frames");
		System.clearProperty("usbcamera.frames");
		// the camera threads see their stop flags
		pass(300);
	}

	@Test
	public void liveViewShowsFramesUntilPause() throws Exception {
		MainActivity activity = start(true);
		assertTrue(toastShown("Camera connected"));
		Object frame = frameOn(activity);
		assertNotNull(frame);
		pass(300);
		// At about 15 frames a second, 300 ms must have replaced the frame with a new Bitmap
		// object.
		assertNotSame(frame, frameOn(activity));

		controller.pause();
		// This 200 ms lets a frame that was already in flight land before the reference is taken.
		pass(200);
		frame = frameOn(activity);
		pass(300);
		assertSame(frame, frameOn(activity));
		// The activity is resumed again so that tearDown's pause, stop and destroy start from the
		// resumed state.
		controller.resume();
	}

	@Test
	public void photoSavesAServedFrame() throws Exception {
		MainActivity activity = start(true);
		assertTrue(toastShown("Camera connected"));
		activity.findViewById(R.id.iv_Main_TakePhoto).performClick();
		pass(500);
		// A fresh photo path is built only to get its parent, the Photo folder.
		File[] photos = files(new File(PathConfig.getPhotoPath()).getParent());
		assertEquals(1, photos.length);
		byte[] photo = Files.readAllBytes(photos[0].toPath());
		boolean served = false;
		// The photo must match one served frame byte for byte, so the JPEG is saved unchanged.
		for (File frame : files(Host.FRAMES)) {
			served |= Arrays.equals(photo, Files.readAllBytes(frame.toPath()));
		}
		assertTrue(served);
	}

	@Test
	public void photoAndVideoNeedStorage() throws Exception {
		MainActivity activity = start(false);
		activity.findViewById(R.id.iv_Main_TakePhoto).performClick();
		// The first click, with no storage registered, must give message 57's toast.
		assertTrue(toastShown("Not enough storage"));
		Host.storage(200);
		activity.findViewById(R.id.iv_Main_TakePhoto).performClick();
		activity.findViewById(R.id.iv_Main_TakeVideo).performClick();
		pass(1000);
		// With 200 MB, the photo is expected to be written but no recording file.
		assertEquals(1, files(new File(PathConfig.getPhotoPath()).getParent()).length);
		assertEquals(0, files(PathConfig.getVideoDir()).length);
	}

	@Test
	public void videoButtonStartsAndStopsARecording() throws Exception {
		MainActivity activity = start(true);
		assertTrue(toastShown("Camera connected"));
		activity.findViewById(R.id.iv_Main_TakeVideo).performClick();
		pass(1000);
		assertTrue(shadowOf(sounds(activity)).wasResourcePlayed(R.raw.videorecord));
		assertFalse(shadowOf(sounds(activity)).wasResourcePlayed(R.raw.videostop));
		activity.findViewById(R.id.iv_Main_TakeVideo).performClick();
		pass(300);
		assertTrue(shadowOf(sounds(activity)).wasResourcePlayed(R.raw.videostop));

		File[] videos = files(PathConfig.getVideoDir());
		assertEquals(1, videos.length);
		// The recording's length is read back through ICameraOperation's file calls. About one
		// second of recording must come out between 0.5 and 1.5 s.
		ICameraOperation.iCameraOpenFile(videos[0].getPath());
		double seconds = ICameraOperation.iCameraGetTotalTime();
		ICameraOperation.iCameraCloseFile();
		assertTrue("seconds: " + seconds, seconds > 0.5 && seconds < 1.5);
	}

	@Test
	public void photoButtonPlaysTheShutter() throws Exception {
		MainActivity activity = start(true);
		activity.findViewById(R.id.iv_Main_TakePhoto).performClick();
		// No pass is needed here, because the shutter sound plays inside the click itself.
		assertTrue(shadowOf(sounds(activity)).wasResourcePlayed(R.raw.camera_click));
		assertFalse(shadowOf(sounds(activity)).wasResourcePlayed(R.raw.videorecord));
	}

	@Test
	public void playbackOpensTheNewestRecording() throws Exception {
		MainActivity activity = start(true);
		activity.findViewById(R.id.iv_Main_Playback).performClick();
		assertTrue(toastShown("No recording yet"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		new File(PathConfig.getVideoDir()).mkdirs();
		// The newer name is created first, so picking the file created last would fail this test.
		new File(PathConfig.getVideoDir(), "20260102000000.avi").createNewFile();
		new File(PathConfig.getVideoDir(), "20260101000000.avi").createNewFile();
		activity.findViewById(R.id.iv_Main_Playback).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(PathConfig.getVideoDir() + "/20260102000000.avi", intent.getStringExtra("videoPath"));
	}

	@Test
	public void settingSendsTheChosenResolution() throws Exception {
		MainActivity activity = start(true);
		// This pause lets CmdSocket's size list arrive as message 82 before the dialog is opened.
		pass(500);
		activity.findViewById(R.id.iv_Main_Setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "320*240", "640*480", "1280*720" }, shadowOf(dialog).getItems());
		// Index 1 picks "640*480".
		shadowOf(dialog).clickOnItem(1);
		assertTrue(toastShown("Setting done"));

		// the camera's channel closes: the setting is refused
		ICameraOperation.iCameraCloseSocket();
		activity.findViewById(R.id.iv_Main_Setting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(toastShown("Setting failed"));
	}

	@Test
	public void uartAnswerReachesTheLog() throws Exception {
		start(true);
		boolean answered = false;
		// Polls the log for up to 50 times 100 ms, looking for one exact line under the
		// ICameraOperation tag.
		for (int i = 0; (i < 50) && !answered; i++) {
			pass(100);
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ICameraOperation")) {
				answered |= item.msg.equals("data len:7 data:abcdefg");
			}
		}
		assertTrue(answered);
	}

	@Test
	public void usbCameraFramesReachTheSurface() throws Exception {
		System.setProperty("usbcamera.frames", Host.FRAMES);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		pass(500);
		assertNotNull(frameOn(controller.get()));
		// The USB path never calls startCapture, and this test expects no "Camera connected"
		// toast.
		assertFalse(ShadowToast.showedToast("Camera connected"));

		// without the WiFi camera there is no resolution list
		controller.get().findViewById(R.id.iv_Main_Setting).performClick();
		assertTrue(toastShown(controller.get().getString(R.string.str_no_resolution)));
	}
}
