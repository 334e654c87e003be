/*
 * Base of the job tests, run under HostRunner. Before each test it starts and resets the backend
 * and takes the application. Its helpers post forms over HTTP the way the app does, build
 * activities, follow started intents and reach views by id. The app's requests finish on other
 * threads, so tests use waitFor, which pumps the main looper between checks until a condition
 * holds.
 */
package com.teldevex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.teldevex.common.CommonData;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import backend.HostRunner;

import backend.Backend;

/**
 * What the job tests share: the backend stand-in, emptied before each test, and ways to reach it
 * and to wait for the app's background work.
 */
@RunWith(HostRunner.class)
public abstract class Jobs {

	/**
	 * Tests read its recorded users, publications, critics and registrations directly to see what
	 * the app sent.
	 */
	protected Backend backend;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
		backend.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time. idle runs only tasks already queued, so the 20 ms sleep
		// lets background threads post their replies between checks.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// fail throws, so a timeout ends the test with the awaited thing named in the message.
		fail("timed out waiting for " + what);
	}

	/** POSTs a form to the stand-in as the app does, and returns its answer. */
	protected static String post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// form holds name, value pairs, so its length must be even. Example:
		// ("id","1","critic","Nice") gives id=1&critic=Nice. Only the values are URL-encoded, as
		// ISO-8859-1.
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(form[i + 1], StandardCharsets.ISO_8859_1));
		}
		// With doOutput set, writing a body makes HttpURLConnection send a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		// Reading waits for the response. An error status makes getInputStream throw, which fails
		// the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers an artist on the stand-in and returns the password it keeps. */
	protected static String register(String user, String realName, String password) throws Exception {
		String answer = post("https://www.app-host.example/index.php/users/register_android/", "name", realName,
				"mail", user + "@mail.example", "user", user, "password1", password, "password2", password);
		// Keeps the word characters after "password":" in the reply. Example: a reply holding
		// "password":"abc123" gives abc123. If nothing matches, the whole reply comes back
		// unchanged.
		return answer.replaceAll(".*\"password\":\"(\\w+)\".*", "$1");
	}

	/** Uploads a PNG as the app does, as art of that artist; null user and password: anonymous. */
	protected static void uploadArt(String user, String password) throws Exception {
		// A null user posts to the bare path, which gives an upload with no artist. The image is a
		// blank 40x60 PNG sent as Base64 text.
		post("http://www.paintshare.example/index.php/users/save_android/" + (user == null ? "" : user + "/" + password),
				"image", Base64.getEncoder().encodeToString(png(40, 60)));
	}

	protected static void uploadDrawing(String user, String password) throws Exception {
		// Drawings go to the game's path as a PNG 60 wide and 40 high.
		post("http://www.sketchgame.example/index.php/drawings/save_android/3/" + user + "/" + password,
				"image", Base64.getEncoder().encodeToString(png(60, 40)));
	}

	protected static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB buffer is all zeros, so the image is plain black.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The preferences the app keeps its login and registration id in. */
	protected SharedPreferences aop() {
		// Uses the same file and mode as Installation.getRegistrationId, so tests see exactly what
		// the app stores.
		return app.getSharedPreferences(CommonData.SP_ID, Context.MODE_PRIVATE);
	}

	/** Stores a login as LoginActivity does. */
	protected void logIn(String user, String password) {
		aop().edit().putString("logged", "OK")
				.putString("username", user).putString("password", password).commit();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so views are laid out before
		// the test clicks them.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the given one started, built from its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// Consumes the intent, so a second call returns the one started after it, or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails when nothing was started or when a different activity was.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		return start(type, intent);
	}

	protected static void click(Activity activity, int id) {
		// performClick runs the view's click listener at once, on the test thread.
		activity.findViewById(id).performClick();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both give false. A parent's visibility is not
		// checked.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
