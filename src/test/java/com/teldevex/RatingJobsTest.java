/*
 * Tests the rating screen, AoPActivity: opening it from both menus, voting, swiping between
 * publications, writing critics, sharing and the contact offer. Helpers open a publication and
 * wait for its data, vote as artist and wait for the percentages, and dispatch a horizontal swipe
 * as three touch events. Some tests set backend.down to check how loads and sends fail and how the
 * screen recovers.
 */
package com.teldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RatingJobsTest extends Jobs {

	/**
	 * Returns the same activity once its data view is visible, so calls can be chained.
	 */
	private static AoPActivity shown(AoPActivity aop) throws InterruptedException {
		waitFor("a publication", () -> shown(aop, R.id.aop_data));
		return aop;
	}

	/**
	 * mode is the rate dialog's item: 0 opens normal order and 1 random order, as the random extra
	 * checks.
	 */
	private static AoPActivity rateFromMenu(int mode) throws InterruptedException {
		MenuActivity menu = start(MenuActivity.class, new Intent());
		// A positive height shows the button was laid out, not merely present.
		assertTrue(menu.findViewById(R.id.menu_rate).getHeight() > 0);
		click(menu, R.id.menu_rate);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
		return shown(next(menu, AoPActivity.class));
	}

	private static AoPActivity voted(AoPActivity aop) throws InterruptedException {
		// Votes as artist; the percentage views appear only once the server answers.
		click(aop, R.id.artist);
		waitFor("the percentages", () -> shown(aop, R.id.rateArtist));
		return aop;
	}

	/**
	 * DOWN, MOVE and UP at y=100, spread over 100 ms. Example: 400 to 100 travels 300 pixels
	 * leftward, while 100 to 400 goes right and is expected to change nothing.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
		// idleFor moves the looper clock a second ahead, so tasks the gesture or the screen posted
		// with a delay also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void rateShowsAPublicationInNormalOrRandomOrder() throws Exception {
		uploadArt("ana", register("ana", "Ana Real", "secret"));
		for (int mode = 0; mode < 2; mode++) {
			AoPActivity aop = rateFromMenu(mode);
			// The random extra is present and true only for item 1.
			assertEquals(mode == 1, aop.getIntent().getBooleanExtra("random", false));
			assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, aop.getRequestedOrientation());
			assertNotNull(((ImageView) aop.findViewById(R.id.aop)).getDrawable());
			assertEquals("Artist Gallery: ana", text(aop, R.id.author));
			assertTrue(shown(aop, R.id.author) && shown(aop, R.id.artist) && shown(aop, R.id.pretender));
			assertTrue(aop.findViewById(R.id.artist).getHeight() > 0);
			// Before any vote, the percentages and the critics button stay hidden.
			assertFalse(shown(aop, R.id.rateArtist) || shown(aop, R.id.critics));
		}
	}

	@Test
	public void voteShowsTheServersPercentagesThenAndOnReturn() throws Exception {
		uploadArt(null, null);
		AoPActivity aop = voted(shown(start(AoPActivity.class, new Intent())));
		// One artist vote out of one gives 100% and 0%.
		assertEquals("100%", text(aop, R.id.rateArtist));
		assertEquals("0%", text(aop, R.id.ratePretender));
		assertFalse(shown(aop, R.id.artist) || shown(aop, R.id.pretender));
		assertTrue(shown(aop, R.id.critics));
		assertEquals(1, backend.publications.get(0).artistVotes);

		// A new activity for the same publication opens already voted, with the percentages shown
		// and the vote buttons hidden.
		AoPActivity again = shown(start(AoPActivity.class, new Intent()));
		assertEquals("100%", text(again, R.id.rateArtist));
		assertFalse(shown(again, R.id.artist));
	}

	@Test
	public void swipeRightToLeftShowsTheNextPublication() throws Exception {
		uploadArt(null, null);
		// Two publications, the anonymous one first. The screen opens on the registered artist's,
		// as the author text checks.
		uploadArt("ana", register("ana", "Ana Real", "secret"));
		AoPActivity aop = voted(shown(start(AoPActivity.class, new Intent())));
		assertEquals("Artist Gallery: ana", text(aop, R.id.author));
		View data = aop.findViewById(R.id.aop_data);

		// A rightward swipe keeps the same publication.
		swipe(data, 100, 400);
		assertEquals("Artist Gallery: ana", text(aop, R.id.author));
		// Once the next publication is loaded ahead, the server goes down: fetching the one after it fails.
		waitFor("the publication ahead", () -> loadingState(aop) == AoPActivity.LOAD_FINISHED);
		backend.down = true;
		swipe(data, 400, 100);
		// The left swipe shows the publication that was loaded ahead, whose author text ends in 0.
		waitFor("the next publication", () -> shown(aop, R.id.artist) && shown(aop, R.id.aop_data));
		assertEquals("Artist Gallery: 0", text(aop, R.id.author));

		// With the server down, the fetch behind it fails and loadingState goes back to
		// LOAD_NOT_STARTED.
		waitFor("the failed fetch", () -> loadingState(aop) == AoPActivity.LOAD_NOT_STARTED);
		backend.down = false;
		// With the server back up, another vote and left swipe load the registered artist's
		// publication again.
		voted(aop);
		swipe(data, 400, 100);
		waitFor("the publication after it", () -> shown(aop, R.id.aop_data) && "Artist Gallery: ana".equals(text(aop, R.id.author)));
	}

	private static int loadingState(AoPActivity aop) {
		// Read by reflection using the field name, so renaming the field in AoPActivity breaks
		// these checks.
		return ReflectionHelpers.<Integer>getField(aop, "loadingState");
	}

	@Test
	public void criticsListThePublicationsCriticsOnePerUser() throws Exception {
		String kept = register("ana", "Ana Real", "secret");
		uploadArt("ana", kept);
		post("http://www.sketchgame.example/index.php/critics/critic_publication/1", "id", "1", "critic", "Nice",
				"user_id", "", "password", "");
		// Logging in makes the new critic go out with a user, whom the backend records as its
		// author.
		logIn("ana", kept);
		AoPActivity aop = voted(shown(start(AoPActivity.class, new Intent())));
		click(aop, R.id.critics);
		ShowCriticsActivity critics = next(aop, ShowCriticsActivity.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, critics.getRequestedOrientation());
		// Existing critics show the quoted text, a newline, then a parenthesised part.
		waitFor("the critics", () -> text(critics, R.id.critics_list).startsWith("\"Nice\"\n ("));

		type(critics, R.id.EditCritic, "Bold colours");
		click(critics, R.id.send_critic);
		// The new critic is listed first, without quotes, followed by a blank line and the older
		// one.
		waitFor("the new critic", () -> text(critics, R.id.critics_list).startsWith("Bold colours\n\n\"Nice\""));
		assertEquals("ana", backend.critics.get(1).author);

		type(critics, R.id.EditCritic, "Again");
		click(critics, R.id.send_critic);
		// A second critic from the same user is refused in a dialog, and the backend still holds
		// two.
		waitFor("the refusal", () -> "Sorry..only one comment per user".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(2, backend.critics.size());

		// While the server is down, the sending and loading dialogs close and the user is told.
		backend.down = true;
		// "Again" is still in the field and is sent once more. When the send fails, the text stays
		// there.
		click(critics, R.id.send_critic);
		Dialog sending = ShadowDialog.getLatestDialog();
		waitFor("the failed send", () -> !sending.isShowing());
		assertEquals("Your critic could not be sent", ShadowToast.getTextOfLatestToast());
		assertEquals("Again", text(critics, R.id.EditCritic));
		// Restarting with the same intent makes the screen load the critics again, and this fails
		// the same way.
		start(ShowCriticsActivity.class, critics.getIntent());
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("the failed load", () -> !loading.isShowing());
		assertEquals("The critics could not be loaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateDrawingsInGameModeWithLandscapeCritics() throws Exception {
		uploadDrawing("ana", register("ana", "Ana Real", "secret"));
		MenuScrawlActivity menu = start(MenuScrawlActivity.class, new Intent());
		// The game menu's rate button opens the rating screen directly in landscape, with no mode
		// dialog.
		assertTrue(menu.findViewById(R.id.menu_scrawl_rate).getHeight() > 0);
		click(menu, R.id.menu_scrawl_rate);
		AoPActivity aop = shown(next(menu, AoPActivity.class));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, aop.getRequestedOrientation());
		assertEquals("Artist Gallery: ana", text(aop, R.id.author));

		// Here the critics open from the options menu, not from a button in the layout.
		shadowOf(aop).clickMenuItem(R.id.critics);
		ShowCriticsActivity critics = next(aop, ShowCriticsActivity.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, critics.getRequestedOrientation());
	}

	@Test
	public void shareSendsTheShareUrlWithThePublicationId() throws Exception {
		uploadArt(null, null);
		AoPActivity aop = shown(start(AoPActivity.class, new Intent()));
		// Share is an options menu item; it starts a chooser around a plain-text SEND intent.
		shadowOf(aop).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(aop).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("http://www.teldevex.com/index.php/publication/1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contactingTheArtistOnlyOffersThePaidVersion() throws Exception {
		String kept = register("ana", "Ana Real", "secret");
		uploadArt("ana", kept);
		AoPActivity signedOut = voted(shown(start(AoPActivity.class, new Intent())));
		// Signed out, the mail button stays hidden even after a vote.
		assertFalse(shown(signedOut, R.id.mail_image));

		logIn("ana", kept);
		// Signed in, it shows without any vote.
		AoPActivity aop = shown(start(AoPActivity.class, new Intent()));
		assertTrue(shown(aop, R.id.mail_image));
		click(aop, R.id.mail_image);
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Contact ARTIST", shadowOf(pro).getTitle().toString());
		// The positive button opens a store page for another package. idle runs the click before
		// the started intent is read.
		pro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(aop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.pro.teldevex", store.getDataString());
	}
}
