/*
 * Preloads three sound clips into a SoundPool and plays them for the shutter, recording start and
 * recording stop.
 */
package com.norretro.usbcamera.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.norretro.usbcamera.R;

public class SoundPlay {

	private SoundPool mSoundPool;

	public SoundPlay(Context context) {
		mSoundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);

		mSoundPool.load(context, R.raw.videorecord, 1);
		mSoundPool.load(context, R.raw.videostop, 2);
		mSoundPool.load(context, R.raw.camera_click, 3);
	}

	public void playShutter() {
		// Plays sound ID 3 once (loop 0) at full left and right volume and playback rate 1.
		mSoundPool.play(3, 1, 1, 3, 0, 1);
	}

	public void playRecStart() {
		mSoundPool.play(1, 1, 1, 1, 0, 1);
	}

	public void playRecStop() {
		mSoundPool.play(2, 1, 1, 2, 0, 1);
	}

	public void release() {
		mSoundPool.release();
	}

}
