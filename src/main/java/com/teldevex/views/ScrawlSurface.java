/*
 * Draws a background bitmap with a list of freehand paths on top, either on its own DrawThread or
 * onto any canvas passed to paintCanvas. Paths are added and cleared through a synchronized list,
 * which the draw loop and paintCanvas lock while iterating. The surface callbacks start and stop
 * the thread through the shared _run flag. Each frame uses the bitmap and paint given by setScrawl
 * and setPaint.
 */
package com.teldevex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ScrawlSurface extends SurfaceView implements SurfaceHolder.Callback {

	protected DrawThread thread;

	private Bitmap scrawl;
	/**
	 * Volatile so that a stop set from the UI thread is seen by the draw loop.
	 */
	private volatile Boolean _run;
	private List<Path> mDrawingPaths;
	public Paint paint;

	public ScrawlSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// The wrapper covers single add and clear calls; iteration still needs the explicit lock
		// taken in paintCanvas and run.
		mDrawingPaths = Collections.synchronizedList(new ArrayList<Path>());
		thread = new DrawThread(getHolder());
	}

	public void addDrawingPath(Path drawingPath){
		mDrawingPaths.add(drawingPath);
	}

	public void clearDrawingPath(){
		mDrawingPaths.clear();
	}


	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A thread starts only once: a surface created again gets a new draw thread.
		if (thread.getState() != Thread.State.NEW) {
			thread = new DrawThread(getHolder());
		}
		thread.setRunning(true);
		thread.start();
	}
	
	/**
	 * Only clears the flag; the loop exits after its current frame, but the thread is not joined
	 * here.
	 */
	public void surfacePaused() {
		thread.setRunning(false);
	}
	

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Join is retried through interrupts so the surface is not released while the thread still
		// holds its canvas.
		boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}	

	public Bitmap getScrawl() {
		return scrawl;
	}

	public void setScrawl(Bitmap scrawl) {
		this.scrawl = scrawl;
	}


	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	/**
	 * Returns true only if at least one path was drawn; with an empty list it still paints white
	 * and the bitmap but returns false.
	 */
	public boolean paintCanvas(Canvas canvas){
		boolean painted = false;
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(scrawl, 0, 0, null);
		synchronized (mDrawingPaths) {
			Iterator<Path> i = mDrawingPaths.iterator();
			while (i.hasNext()) {
				painted = true;
				Path drawingPath = i.next();
				canvas.drawPath(drawingPath, paint);
			}
		}
		return painted;
	}

	class DrawThread extends Thread {

		private SurfaceHolder mSurfaceHolder;

		public DrawThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
		}

		public void setRunning(boolean run) {
			_run = run;
		}

		public void addDrawingPath(Path drawingPath) {

		}

		public void run() {
			Canvas canvas = null;
			// Redraw the bitmap and all paths on every frame until stopped
			while (_run) {
				try {

					// Passing null locks the whole surface, since every frame is redrawn in full.
					canvas = mSurfaceHolder.lockCanvas(null);
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(scrawl, 0, 0, null);
					synchronized (mDrawingPaths) {
						Iterator<Path> i = mDrawingPaths.iterator();
						while (i.hasNext()) {
							Path drawingPath = i.next();
							canvas.drawPath(drawingPath, paint);							
						}
					}
				} finally {
					// In finally so the locked canvas is released even if drawing throws.
					mSurfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}

}
