/*
 * The host's part of a run, with Robolectric as the host: starts MainActivity on the camera
 * stand-ins, taps the buttons that the system property "taps" names (comma-separated: photo,
 * video, playback, setting=WIDTH*HEIGHT), lets time pass between taps, opens the screen that the
 * app asks for, and prints what the screen shows (toasts, labels) and the files written.
 * Run through Maven, see the README: mvn test -Dtest=Launcher -Dtaps=...
 */
package com.norretro.usbcamera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.norretro.usbcamera.MainActivity;
import com.norretro.usbcamera.R;
import com.zennora.icamera.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	private int toasts = 0;

	@Test
	public void run() throws Exception {
		// The device's storage reports the free space that this machine has.
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		ShadowStatFs.registerStats(storage, Integer.MAX_VALUE, Integer.MAX_VALUE,
				(int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		if (System.getProperty("icamera.frames") == null && System.getProperty("usbcamera.frames") == null) {
			System.out.println("no camera folder set: no camera attached");
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		pass(3000);
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty()) {
				continue;
			}
			System.out.println("tap: " + tap);
			if (tap.startsWith("setting")) {
				main.get().findViewById(R.id.iv_Main_Setting).performClick();
				pass(100);
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				if (dialog != null && dialog.isShowing()) {
					CharSequence[] items = shadowOf(dialog).getItems();
					for (int i = 0; i < items.length; i++) {
						System.out.println("  offered: " + items[i]);
						if (tap.endsWith("=" + items[i])) {
							shadowOf(dialog).clickOnItem(i);
						}
					}
				}
			} else {
				int id = tap.equals("photo") ? R.id.iv_Main_TakePhoto
						: tap.equals("video") ? R.id.iv_Main_TakeVideo : R.id.iv_Main_Playback;
				main.get().findViewById(id).performClick();
			}
			pass(2000);
			Intent intent = shadowOf(main.get()).getNextStartedActivity();
			if (intent != null) {
				play(intent);
			}
		}
		main.pause().stop().destroy();
		pass(700);
		System.out.println("files written under " + storage + ":");
		list(storage);
	}

	/** Opens VideoPlayer as the app asked, lets it play, and prints its labels. */
	private void play(Intent intent) throws InterruptedException {
		System.out.println("open: " + intent.getComponent().getShortClassName() + " videoPath=" + intent.getStringExtra("videoPath"));
		ActivityController<VideoPlayer> player = Robolectric.buildActivity(VideoPlayer.class, intent).setup();
		for (int i = 0; i < 4; i++) {
			pass(1000);
			System.out.println("  labels: " + text(player.get(), R.id.tv_cur_time_videoplayer)
					+ " " + text(player.get(), R.id.tv_left_time_videoplayer));
		}
		player.pause().stop().destroy();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets real time pass while the main looper runs what the app posts to it. */
	private void pass(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		do {
			Thread.sleep(20);
			while (true) {
				if (ShadowToast.shownToastCount() > toasts) {
					toasts = ShadowToast.shownToastCount();
					System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
				}
				if (looper.isIdle()) {
					break;
				}
				looper.runOneTask();
			}
		} while (System.currentTimeMillis() < end);
	}

	private static void list(File dir) {
		File[] files = dir.listFiles();
		for (File file : (files == null) ? new File[0] : files) {
			if (file.isDirectory()) {
				list(file);
			} else {
				System.out.println("  " + file + " (" + file.length() + " bytes)");
			}
		}
	}
}
