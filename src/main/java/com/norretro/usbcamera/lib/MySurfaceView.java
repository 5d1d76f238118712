/*
 * A SurfaceView that keeps the latest frame and draws it stretched over the whole view. It draws
 * whenever a frame arrives and whenever the surface changes. hasSurface is true only between
 * surfaceCreated and surfaceDestroyed, and it gates all drawing. Frame updates from worker threads
 * and the surface callbacks share the view's lock.
 */
package com.norretro.usbcamera.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	private Bitmap mBitmap = null; //最新一帧
	private boolean hasSurface = false;

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * Called from worker threads. The frame is kept, so that a surface that comes later shows it.
	 */
	public synchronized void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		drawBitmap();
	}

	/**
	 * Draws the last frame scaled to fill the view, when there is a surface to draw on.
	 */
	private synchronized void drawBitmap() {
		if (!hasSurface || mBitmap == null) {
			return;
		}
		// lockCanvas can return null. In that case the frame is not drawn now, but it stays in
		// mBitmap for the next draw.
		Canvas canvas = mHolder.lockCanvas();
		if (canvas != null) {
			// A null source rect takes the whole bitmap, which is scaled to the view's size
			// without keeping the aspect ratio.
			canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
			mHolder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		drawBitmap();
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
