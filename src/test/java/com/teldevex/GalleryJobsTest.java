/*
 * Checks the screens that list things: artist galleries, rankings, the latest critics, a user's
 * own gallery, the menu links and the drawing game's menu. Each test fills the backend through the
 * Jobs helpers and opens a screen. It waits until the list adapter holds the expected number of
 * rows and compares them joined by "|". Taps are followed by reading the next started intent.
 */
package com.teldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import libs.LazyLoadImageView;

public class GalleryJobsTest extends Jobs {

	/**
	 * Base of the valuate and gallery URLs the app calls. It is used both to post votes and to
	 * check intent extras.
	 */
	private static final String VALUE = "http://www.paintshare.example/index.php/value/";

	/**
	 * MyListActivity keeps its rows in its own ListView; the other screens use the one with id
	 * galleriesview.
	 */
	private static ListView list(Activity activity) {
		return activity instanceof MyListActivity ? ((MyListActivity) activity).getListView()
				: (ListView) activity.findViewById(R.id.galleriesview);
	}

	/** The rows the list shows once loaded: gallery ids, or the list's texts. */
	private static String rows(Activity activity, int count) throws InterruptedException {
		ListView list = list(activity);
		// The adapter is set only when the reply arrives, so the count is polled rather than read
		// once.
		waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < count; i++) {
			Object item = adapter.getItem(i);
			// Gallery rows contribute their id and other rows their toString text. Example:
			// galleries 2 and 1 give "2|1".
			rows.append(i == 0 ? "" : "|").append(item instanceof GalleryActivity.GalleryItem
					? ((GalleryActivity.GalleryItem) item).id : item.toString());
		}
		return rows.toString();
	}

	private static Intent tap(Activity activity, int row) {
		// Clicks the row and returns the intent it started, or null if it started none.
		shadowOf(list(activity)).performItemClick(row);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String shareText(AoPActivity aop) {
		// Share starts a chooser that wraps the SEND intent, so the text is read from the inner
		// intent.
		shadowOf(aop).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(aop).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void vote(int id, int artist) throws Exception {
		// The second path segment picks the kind of vote. 1 counts as an artist vote and 0 as a
		// pretender vote, as the vote counts and ranking orders below show.
		post(VALUE + "valuate_mobile/" + id + "/" + artist);
	}

	@Test
	public void artistGalleryShowsVotesImagesAndCritics() throws Exception {
		// Two uploads become publications 1 and 2. Publication 2 gets one artist vote and
		// publication 1 gets one critic.
		String kept = register("ana", "Ana Real", "secret");
		uploadArt("ana", kept);
		uploadArt("ana", kept);
		vote(2, 1);
		post("http://www.sketchgame.example/index.php/critics/critic_publication/1", "id", "1", "critic", "Nice",
				"user_id", "", "password", "");
		// The plain rating screen shows a publication; its author button opens that artist's
		// gallery.
		AoPActivity aop = start(AoPActivity.class, new Intent());
		waitFor("a publication", () -> shown(aop, R.id.author));
		click(aop, R.id.author);
		GalleryActivity gallery = next(aop, GalleryActivity.class);
		assertEquals("ANA", text(gallery, R.id.titleGalleries));
		waitFor("the artist's votes", () -> shown(gallery, R.id.artistInfoText));
		// One artist vote and no pretender votes means 1 of 1, so the bar reads 100.
		assertEquals("ARTIST VOTES: 1, PRETENDER VOTES: 0", text(gallery, R.id.artistInfoText));
		assertEquals(100, ((ProgressBar) gallery.findViewById(R.id.percentageArtist)).getProgress());
		assertEquals("2|1", rows(gallery, 2));
		ListView images = list(gallery);
		// Row images load over the network, so the test waits for the first row's drawable. Its
		// URL names the image by publication id.
		waitFor("an image", () -> images.getChildCount() > 0
				&& ((LazyLoadImageView) images.getChildAt(0)).getDrawable() != null);
		assertEquals(Backend.IMAGE_URL + "2.png", ((LazyLoadImageView) images.getChildAt(0)).getImageURL());

		// Row 1 is publication 1. Opening it and sharing gives the publication URL ending in that
		// id.
		AoPActivity first = start(AoPActivity.class, tap(gallery, 1));
		waitFor("that publication", () -> shown(first, R.id.aop_data));
		assertEquals("http://www.teldevex.com/index.php/publication/1", shareText(first));

		// Lists the critics written to this artist; each row begins with the critic text in
		// quotes.
		click(gallery, R.id.critics);
		MyListActivity critics = next(gallery, MyListActivity.class);
		assertEquals("ART CRITICS WRITTEN TO ANA", text(critics, R.id.titleList));
		assertTrue(rows(critics, 1).startsWith("\"Nice\""));
	}

	@Test
	public void rankingsOrderArtistsPretendersAndPainters() throws Exception {
		// Each artist uploads one piece. The first artist's publication 1 then gets a pretender
		// vote and the second artist's publication 2 an artist vote.
		uploadArt("ana", register("ana", "Ana Real", "secret"));
		uploadArt("bob", register("bob", "Bob Real", "secret"));
		vote(1, 0);
		vote(2, 1);
		MenuActivity menu = start(MenuActivity.class, new Intent());
		// Dialog items 0 and 1 open the artist and pretender rankings. Publication 2 leads the
		// first and publication 1 leads the second.
		String[] titles = { "RANKING - ARTISTS", "RANKING - PRETENDERS" };
		String[] orders = { "2|1", "1|2" };
		for (int item = 0; item < 2; item++) {
			click(menu, R.id.rankings);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			GalleryActivity gallery = next(menu, GalleryActivity.class);
			assertEquals(titles[item], text(gallery, R.id.titleGalleries));
			assertEquals(orders[item], rows(gallery, 2));
			// Rankings hide the critics button that an artist gallery shows.
			assertFalse(shown(gallery, R.id.critics));
		}
		click(menu, R.id.rankings);
		// Item 2 opens the painters ranking, numbered by real name, with the second artist first.
		// Tapping that row passes that painter's gallery URL and user name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		MyListActivity painters = next(menu, MyListActivity.class);
		assertEquals("PAINTERS RANKING", text(painters, R.id.titleList));
		assertEquals("1. Bob Real|2. Ana Real", rows(painters, 2));
		Intent gallery = tap(painters, 0);
		assertEquals(VALUE + "artist_art_gallery_mobile/bob", gallery.getStringExtra("url"));
		assertEquals("bob", gallery.getStringExtra("username"));
	}

	@Test
	public void lastCriticsOpenTheirPublicationInItsMode() throws Exception {
		// The art becomes publication 1 and the drawing publication 2. Each then gets one critic,
		// "Nice" on the art and "Fun" on the drawing.
		String kept = register("ana", "Ana Real", "secret");
		uploadArt("ana", kept);
		uploadDrawing("ana", kept);
		for (String[] critic : new String[][] { { "1", "Nice" }, { "2", "Fun" } }) {
			post("http://www.sketchgame.example/index.php/critics/critic_publication/1", "id", critic[0],
					"critic", critic[1], "user_id", "", "password", "");
		}
		MenuActivity menu = start(MenuActivity.class, new Intent());
		click(menu, R.id.menu_critics);
		MyListActivity critics = next(menu, MyListActivity.class);
		assertEquals("LAST ART CRITICS", text(critics, R.id.titleList));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, critics.getRequestedOrientation());
		// The latest critic is listed first.
		String rows = rows(critics, 2);
		assertTrue(rows, rows.startsWith("\"Fun\"") && rows.contains("|\"Nice\""));

		// The default of true means this passes only if the intent carries game=false explicitly.
		// The row for the drawing opens landscape and shares the drawings URL.
		assertFalse(tap(critics, 1).getBooleanExtra("game", true));
		AoPActivity drawing = start(AoPActivity.class, tap(critics, 0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, drawing.getRequestedOrientation());
		waitFor("the drawing", () -> shown(drawing, R.id.aop_data));
		assertEquals("http://www.teldevex.com/index.php/drawings/vote/2", shareText(drawing));
	}

	@Test
	public void myGalleryShowsTheUsersOwnArt() throws Exception {
		String kept = register("ana", "Ana Real", "secret");
		uploadArt("ana", kept);
		// The anonymous upload checks that the profile gallery shows only the signed-in user's
		// publication.
		uploadArt(null, null);
		logIn("ana", kept);
		MenuActivity menu = start(MenuActivity.class, new Intent());
		click(menu, R.id.profile);
		GalleryActivity gallery = next(menu, GalleryActivity.class);
		assertEquals("ANA", text(gallery, R.id.titleGalleries));
		assertEquals("1", rows(gallery, 1));
	}

	@Test
	public void linksOpenTheirPages() {
		MenuActivity menu = start(MenuActivity.class, new Intent());
		// Each link must start a VIEW intent whose data equals its whole URL string.
		int[] links = { R.id.web, R.id.twitter, R.id.paypal, R.id.facebook };
		String[] urls = { "http://www.paintshare.example", "https://twitter.com/paintshare_app",
				"https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40paintshare%2eexample&lc=ES"
						+ "&item_name=PaintShare%2eexample&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donate_LG%2egif%3aNonHosted",
				"http://www.facebook.com/paintshare" };
		for (int i = 0; i < links.length; i++) {
			click(menu, links[i]);
			Intent view = shadowOf(menu).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
	}

	@Test
	public void gameMenuRanksDrawingsAndShowsMyDrawings() throws Exception {
		String kept = register("ana", "Ana Real", "secret");
		uploadDrawing("ana", kept);
		uploadArt("ana", kept);
		// Signed out, the game menu hides the profile button.
		MenuScrawlActivity signedOut = start(MenuScrawlActivity.class, new Intent());
		assertFalse(shown(signedOut, R.id.profile));

		click(signedOut, R.id.menu_scrawl_rankings);
		// Item 0 ranks drawings in landscape. Only the drawing is listed, not the art.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		GalleryActivity ranking = next(signedOut, GalleryActivity.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ranking.getRequestedOrientation());
		assertEquals("1", rows(ranking, 1));

		click(signedOut, R.id.menu_scrawl_rankings);
		// Item 2 lists painters in landscape; tapping the row opens that painter's drawings
		// gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		MyListActivity painters = next(signedOut, MyListActivity.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, painters.getRequestedOrientation());
		assertEquals("1. Ana Real", rows(painters, 1));
		GalleryActivity drawings = start(GalleryActivity.class, tap(painters, 0));
		assertEquals("1", rows(drawings, 1));
		waitFor("the artist's votes", () -> shown(drawings, R.id.artistInfoText));

		// After logIn the profile button opens the user's own drawings. Its url extra ends in the
		// user name.
		logIn("ana", kept);
		MenuScrawlActivity menu = start(MenuScrawlActivity.class, new Intent());
		click(menu, R.id.profile);
		GalleryActivity mine = next(menu, GalleryActivity.class);
		assertEquals(VALUE + "artist_drawings_gallery_mobile/ana", mine.getIntent().getStringExtra("url"));
		assertEquals("1", rows(mine, 1));
	}
}
