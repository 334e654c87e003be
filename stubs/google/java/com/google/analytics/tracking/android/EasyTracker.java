package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the old analytics SDK, which no registry serves: it tracks nothing.
 */
public class EasyTracker {

	private static EasyTracker instance;

	/**
	 * Ignores context, which the real tracker reads its settings through.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
