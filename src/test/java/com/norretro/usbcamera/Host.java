/*
 * Static helpers that Robolectric tests call instead of a real device. Host.pass is what lets
 * messages from the app's background threads reach their handlers during a test.
 */
package com.norretro.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * What the tests do in the host's place: storage, real time passing, and looking inside views.
 */
public class Host {

	/** The frames that the camera stand-ins serve. */
	public static final String FRAMES = new File("src/test/resources/frames").getAbsolutePath();

	public static void storage(int megabytes) {
		// Sets block count, free blocks and available blocks alike. With ShadowStatFs's 4096-byte
		// blocks, 256 blocks make 1 MB, so storage(1000) makes getSdcardAvilibleSize return 1000.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), megabytes * 256, megabytes * 256, megabytes * 256);
	}

	/** Lets real time pass while the main looper runs what the app's threads post to it. */
	public static void pass(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// Because this is a do-while, even pass(0) sleeps once and runs the looper once.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	/** Waits up to 10 s for a toast. */
	public static boolean toastShown(String text) throws InterruptedException {
		// The loop makes 200 passes of 50 ms and stops as soon as the toast appears. The final
		// check covers the toast seen on the last pass.
		for (int i = 0; (i < 200) && !ShadowToast.showedToast(text); i++) {
			pass(50);
		}
		return ShadowToast.showedToast(text);
	}

	public static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	public static File[] files(String dir) {
		File[] files = new File(dir).listFiles();
		// A missing folder becomes an empty array, so length checks read 0.
		return (files == null) ? new File[0] : files;
	}
}
