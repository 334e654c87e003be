/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread and turns ordinary
 * push messages into a status-bar notification. onHandleIntent classifies the intent, passes its
 * "message" extra to generateNotification, and then releases the wake lock taken by
 * GcmBroadcastReceiver. That release depends on the receiver having started this intent as a
 * wakeful one.
 */
package com.teldevex.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.teldevex.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		// The name is given to the IntentService worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();		
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The type is read before the extras are checked, so it is known before the bundle is
		// unparcelled.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Send-error and deleted-message types are ignored; only the regular message type
			// posts a notification.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

				// Post notification of received message.
				generateNotification(extras.getString("message"));
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void generateNotification(String pushMessage) {

		// Auto-cancel removes the notification once tapped; the defaults add the system light,
		// sound and vibration.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("Artist OR Pretender")
				.setContentText(pushMessage)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

		// Tapping opens GcmNotificationActivity; FLAG_ONE_SHOT lets the pending intent be used
		// once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, GcmNotificationActivity.class), PendingIntent.FLAG_ONE_SHOT);
		mBuilder.setContentIntent(pendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new message replace the previous notification instead of
		// stacking.
		mNotificationManager.notify(0, mBuilder.build());
	}
}
