/*
 * Tests VideoPlayer on recordings that record() writes through ICameraOperation's recorder, using
 * one repeated frame at 15 frames a second. A .jpg cover is copied beside each .avi. open only
 * creates the activity, with the path in the videoPath extra. The tests then start, resume and
 * show it and let real time pass. They check the current and remaining time labels, the seek bar,
 * the cover's visibility, and whether a frame reached the surface.
 */
package com.zennora.icamera;

import static com.norretro.usbcamera.Host.field;
import static com.norretro.usbcamera.Host.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norretro.usbcamera.Host;
import com.norretro.usbcamera.R;
import com.norretro.usbcamera.util.PathConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private ActivityController<VideoPlayer> controller;

	/** A recording of so many seconds, made through the camera SDK, with its cover beside it. */
	private String record(double seconds) throws Exception {
		File frame = new File(Host.FRAMES, "frame1.jpg");
		byte[] data = Files.readAllBytes(frame.toPath());
		String path = PathConfig.getLW83VideoPath();
		ICameraOperation.iCameraRecSetParams(640, 480, 15);
		ICameraOperation.iCameraRecStart(path);
		// record(3) writes 45 frames and record(4) writes 60, which is three and four seconds at
		// 15 a second.
		for (int i = 0; i < seconds * 15; i++) {
			ICameraOperation.iCameraRecInsertData(data, data.length);
		}
		ICameraOperation.iCameraRecStop();
		// The cover has the recording's name with .jpg, and it is the same image as every frame.
		Files.copy(frame.toPath(), new File(path.replace(".avi", ".jpg")).toPath());
		return path;
	}

	private VideoPlayer open(String path) {
		// Only create runs here, so a test can check the state before playback, such as the
		// visible cover and the full remaining time.
		controller = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("videoPath", path)).create();
		return controller.get();
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
	}

	private void seek(int second) {
		SeekBar bar = (SeekBar) controller.get().findViewById(R.id.sb_timebar_videoplayer);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// This plays a user's drag in order, as start tracking, set the progress, then stop
		// tracking. The progress is in seconds.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(second);
		listener.onStopTrackingTouch(bar);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void playsTheRecordingAfterItsCover() throws Exception {
		VideoPlayer player = open(record(3));
		View cover = player.findViewById(R.id.iv_bg_videoplayer);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// Before playback, the remaining time shows the whole length.
		assertEquals("-00:00:03", text(R.id.tv_left_time_videoplayer));

		controller.start().resume().visible();
		pass(1500);
		assertEquals("00:00:01", text(R.id.tv_cur_time_videoplayer));
		assertEquals("-00:00:02", text(R.id.tv_left_time_videoplayer));
		assertEquals(1, ((SeekBar) player.findViewById(R.id.sb_timebar_videoplayer)).getProgress());
		assertEquals(View.GONE, cover.getVisibility());
		// The surface view's mBitmap is read by reflection, and it must hold a frame once playback
		// has run.
		assertNotNull(field(player.findViewById(R.id.v_surface_videoplayer), "mBitmap"));

		// pause holds, play goes on
		click(R.id.iv_pause_videoplayer);
		// The first click pauses and the clock holds at one second. The second click plays on from
		// there.
		pass(1200);
		assertEquals("00:00:01", text(R.id.tv_cur_time_videoplayer));
		click(R.id.iv_pause_videoplayer);
		pass(1200);
		assertEquals("00:00:02", text(R.id.tv_cur_time_videoplayer));
	}

	@Test
	public void stopRewindsAndSeekPlaysOnFromTheChosenSecond() throws Exception {
		VideoPlayer player = open(record(4));
		controller.start().resume().visible();
		pass(1500);
		// paused first: a stop while a frame is drawn can hide the cover again
		click(R.id.iv_pause_videoplayer);
		pass(200);
		click(R.id.iv_stop_videoplayer);
		// Stop goes back to zero, shows the full length as remaining, and shows the cover again.
		pass(1200);
		assertEquals("00:00:00", text(R.id.tv_cur_time_videoplayer));
		assertEquals("-00:00:04", text(R.id.tv_left_time_videoplayer));
		assertEquals(View.VISIBLE, player.findViewById(R.id.iv_bg_videoplayer).getVisibility());

		seek(2);
		// Seeking to second 2 from the stopped state plays on, so 1.5 s later the clock reads 3
		// with 1 remaining.
		pass(1500);
		assertEquals("00:00:03", text(R.id.tv_cur_time_videoplayer));
		assertEquals("-00:00:01", text(R.id.tv_left_time_videoplayer));

		// the volume bar sets the music stream's volume; back leaves
		SeekBar volume = (SeekBar) player.findViewById(R.id.sb_voice_control_videoplayer);
		volume.setProgress(3);
		// setProgress does not call onStopTrackingTouch, so the listener is called by hand.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(R.id.iv_back_icon_videoplayer);
		assertTrue(player.isFinishing());
	}

	@Test
	public void theEndPausesAndPlayStartsAgainFromTheBeginning() throws Exception {
		open(record(2.4));
		controller.start().resume().visible();
		// The 2.4 s recording shows as two seconds. Starting at second 1, playback reaches its end
		// well within 1.8 s.
		seek(1);
		pass(1800);
		assertEquals("00:00:02", text(R.id.tv_cur_time_videoplayer));
		assertEquals("-00:00:00", text(R.id.tv_left_time_videoplayer));
		// At the end, playback stays paused at the last second.
		pass(1000);
		assertEquals("00:00:02", text(R.id.tv_cur_time_videoplayer));

		click(R.id.iv_pause_videoplayer);
		// The play button at the end starts again from zero, so about 1.4 s later the clock reads
		// 1.
		pass(1400);
		assertEquals("00:00:01", text(R.id.tv_cur_time_videoplayer));
	}

	@Test
	public void aMissingFileOpensWithNothingPlayed() throws Exception {
		open(PathConfig.getVideoDir() + "/none.avi");
		controller.start().resume().visible();
		pass(500);
		// With no file, both time labels stay empty.
		assertEquals("", text(R.id.tv_cur_time_videoplayer));
		assertEquals("", text(R.id.tv_left_time_videoplayer));
	}
}
