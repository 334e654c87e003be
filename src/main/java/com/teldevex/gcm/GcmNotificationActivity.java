/*
 * Shows no screen of its own. On create it builds the same MAIN/LAUNCHER intent the home screen
 * uses, starts LoginActivity with it and finishes itself.
 */
package com.teldevex.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teldevex.LoginActivity;

/**
 * Opened from the push notification: starts the app as the launcher does.
 */
public class GcmNotificationActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(intent);
		finish();
	}
}
