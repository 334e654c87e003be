/*
 * Turns raw touches into a single callback. onTouch passes every event to a GestureDetector, and
 * its listener claims each down so the rest of the gesture keeps arriving. On a fling, the
 * listener calls onSwipeLeft only when the move is leftward, long enough, fast enough and more
 * horizontal than vertical. Subclasses override onSwipeLeft; the base method does nothing.
 */
package com.teldevex;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft when a touch flings from right to left.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * Minimum leftward travel, in pixels, between the fling's first and last events.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	/**
	 * Minimum horizontal fling speed, in pixels per second, as GestureDetector reports it.
	 */
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());

	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// If this returned false, the view would stop delivering the rest of the gesture and
			// onFling would never run.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float diffX = e2.getX() - e1.getX();
			// Example: a move from x=400 to x=100 gives diffX=-300, which passes the -100 bound. A
			// rightward move gives a positive diffX and returns false.
			if (diffX < -SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD
					&& Math.abs(diffX) > Math.abs(e2.getY() - e1.getY())) {
				onSwipeLeft();
				return true;
			}
			return false;
		}
	}
}
