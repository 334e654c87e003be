/*
 * Drives the app under Robolectric through three user flows and checks what the in-memory backend
 * received: painting and sending a scrawl drawing, posting a PNG that another app shares, and
 * turning a push broadcast into a notification. The login, start, click, next and waitFor helpers,
 * along with the app and backend fields, come from Jobs. The results of a send show up later, so
 * they are polled with waitFor instead of being read right after the click. The images the backend
 * stored are decoded back with ImageIO so their size and pixels can be checked.
 */
package com.teldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.teldevex.gcm.GcmIntentService;
import com.teldevex.gcm.GcmNotificationActivity;
import com.teldevex.views.ScrawlSurface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

public class UploadPushJobsTest extends Jobs {

	/**
	 * Sends one stroke as down, move and up events, from (10,10) through (40,60) to (80,90), all
	 * with the same down time. The test later reads pixel (40,60) of the upload, which is the move
	 * point, and expects it to be black.
	 */
	private static void draw(ScrawlSurface surface) {
		long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 60, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 90, 0));
	}

	/**
	 * Turns the PNG bytes that the backend stored for a publication back into an image, so its
	 * size and pixels can be checked.
	 */
	private static BufferedImage image(Backend.Publication publication) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(publication.image));
	}

	@Test
	public void paintAScrawlAndSendTheDrawing() throws Exception {
		// A space in the artist id is sent encoded in the upload's path.
		logIn("ana maria", register("ana maria", "Ana Real", "secret"));
		MenuScrawlActivity menu = start(MenuScrawlActivity.class, new Intent());
		click(menu, R.id.menu_scrawl_paint);
		ScrawlActivity paint = next(menu, ScrawlActivity.class);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("How to play"));
		ScrawlSurface surface = paint.findViewById(R.id.scrawlSurface);

		draw(surface);
		// Clearing right after drawing leaves an empty surface, so the send that follows must be
		// refused with a toast and no upload. The count of exactly one publication after the next
		// send confirms that nothing was sent here.
		shadowOf(paint).clickMenuItem(R.id.clear);
		shadowOf(paint).clickMenuItem(R.id.send);
		assertEquals("You have to paint something...", ShadowToast.getTextOfLatestToast());
		shadowOf(paint).clickMenuItem(R.id.howto);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("How to play"));
		// The change item must replace the surface's bitmap with another object. assertNotSame
		// compares identity, not pixels.
		Bitmap first = surface.getScrawl();
		shadowOf(paint).clickMenuItem(R.id.change);
		Bitmap changed = surface.getScrawl();
		assertNotSame(first, changed);

		draw(surface);
		shadowOf(paint).clickMenuItem(R.id.send);
		// Both the single upload and a new bitmap on the surface must appear before the checks go
		// on.
		waitFor("the drawing", () -> backend.publications.size() == 1 && surface.getScrawl() != changed);
		Backend.Publication drawing = backend.publications.get(0);
		assertEquals(Backend.DRAWING, drawing.type);
		assertEquals("ana maria", drawing.name);
		// The scrawl argument of the drawing must be a number from 1 to 15. A value that is not a
		// number fails here with NumberFormatException instead of a plain assertion error.
		assertTrue(Integer.parseInt(drawing.scrawl) >= 1 && Integer.parseInt(drawing.scrawl) <= 15);
		// The upload must be as wide as the default display, and the move point (40,60) must be
		// opaque black, which is 0xFF000000 in ARGB.
		assertEquals(paint.getWindowManager().getDefaultDisplay().getWidth(), image(drawing).getWidth());
		assertEquals(0xFF000000, image(drawing).getRGB(40, 60));

		// While the server is down, the drawing and its scrawl stay, and the user is told.
		draw(surface);
		// The bitmap is kept by reference, so that assertSame can show the failed send did not
		// replace it. While down is set the backend answers every call with 503, so the count must
		// stay at 1.
		Bitmap kept = surface.getScrawl();
		backend.down = true;
		shadowOf(paint).clickMenuItem(R.id.send);
		// The progress dialog is taken before waiting, because its closing marks the end of the
		// failed attempt.
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor("the failure", () -> !sending.isShowing());
		assertEquals("Your drawing could not be sent, please try again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertSame(kept, surface.getScrawl());
		assertEquals(1, backend.publications.size());
	}

	@Test
	public void postAnImageSharedByAnotherApp() throws Exception {
		logIn("ana", register("ana", "Ana Real", "secret"));
		// The PNG is written to the app's cache directory and shared as a file URI. The manifest
		// must route an image/png ACTION_SEND to PostToAoP, and resolveActivity checks that it
		// does.
		File file = new File(app.getCacheDir(), "shared.png");
		Files.write(file.toPath(), png(300, 600));
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		assertEquals(PostToAoP.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);

		PostToAoP post = start(PostToAoP.class, share);
		// The activity must finish by itself and the upload must land. The "sent" toast is then
		// awaited in a second poll.
		waitFor("the upload", () -> post.isFinishing() && backend.publications.size() == 1);
		waitFor("the toast", () -> app.getString(R.string.sent).equals(ShadowToast.getTextOfLatestToast()));
		Backend.Publication art = backend.publications.get(0);
		assertEquals(Backend.ART, art.type);
		assertEquals("ana", art.name);
		// The stored image must be 225 wide and 450 high. Neither side of the 300 by 600 source is
		// kept, so the app scales the image before it sends it.
		assertEquals(450, image(art).getHeight());
		assertEquals(225, image(art).getWidth());
		click(post, R.id.menu_rate);
		next(post, MenuActivity.class);

		// With the aop preferences cleared, the second share carries no valid login. The backend
		// then stores the publication under the name "0".
		aop().edit().clear().commit();
		start(PostToAoP.class, share);
		waitFor("the anonymous upload", () -> backend.publications.size() == 2);
		assertEquals("0", backend.publications.get(1).name);
	}

	/**
	 * Broadcasts a GCM receive intent with the message "New critic" and an optional message_type,
	 * and idles the main looper so the intent is delivered. It then checks that a start of
	 * GcmIntentService was requested and runs that service by hand with flags 0 and start id 1,
	 * because Robolectric only records started services. After a 200 ms sleep it returns the
	 * notification manager for the checks.
	 */
	private NotificationManager push(String messageType) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.teldevex")
				.putExtra("message", "New critic");
		if (messageType != null) {
			push.putExtra("message_type", messageType);
		}
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		Thread.sleep(200);
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushMessagePostsANotificationThatOpensTheApp() throws Exception {
		NotificationManager notifications = push(null);
		waitFor("the notification", () -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New critic", shadowOf(notification).getContentText());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		// The content intent of the notification must open GcmNotificationActivity, which must go
		// on to LoginActivity and finish itself.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		GcmNotificationActivity opened = start(GcmNotificationActivity.class, open);
		next(opened, LoginActivity.class);
		assertTrue(opened.isFinishing());

		// Pushes of the types send_error and deleted_messages must post no notification. The
		// earlier notification is cancelled first so the count starts at zero, and the type is
		// used as the assertion message so that a failure names it.
		notifications.cancelAll();
		for (String type : new String[] { "send_error", "deleted_messages" }) {
			push(type);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(type, 0, shadowOf(notifications).size());
		}
	}
}
