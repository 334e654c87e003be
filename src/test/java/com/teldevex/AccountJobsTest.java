/*
 * Drives the login, registration, password reminder, push registration and log-out screens end to
 * end against the backend. Each test starts activities, types into fields and clicks them, and
 * waits on the main looper for background replies. It then checks toasts, dialogs, the shared
 * preferences the app writes and what the backend recorded.
 */
package com.teldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends Jobs {

	/** The login LoginActivity and RegisterArtistActivity keep once the server accepts it. */
	private void assertLoggedIn(String user, String password) {
		assertEquals("OK", aop().getString("logged", ""));
		assertEquals(user, aop().getString("username", ""));
		assertEquals(password, aop().getString("password", ""));
	}

	@Test
	public void startShowsTheLoginFormOrTheMenuWhenLoggedIn() {
		// The launcher intent must resolve to LoginActivity, so this also checks the manifest's
		// entry point.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = start(LoginActivity.class, launch);
		assertTrue(shown(login, R.id.login) && shown(login, R.id.password));
		assertEquals("Login", text(login, R.id.loginbutton));
		assertEquals("Register", text(login, R.id.registerButton));
		assertEquals("Cancel", text(login, R.id.cancel));
		assertEquals("Remember password", text(login, R.id.buttonRememberPassword));
		// With no stored login, the activity stays open on the form.
		assertFalse(login.isFinishing());

		// logIn writes the preferences directly, so the second start finds "logged" set to "OK",
		// opens the menu and finishes itself.
		logIn("ana", "x");
		login = start(LoginActivity.class, launch);
		next(login, MenuActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInStoresTheServersPasswordAndRegistersForPush() throws Exception {
		// A space in the password is sent encoded in the login's path.
		String kept = register("ana", "Ana Real", "my secret");
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.login, "ana");
		type(login, R.id.password, "my secret");
		click(login, R.id.loginbutton);
		// The reply comes from a background request, so the test keeps pumping the looper until
		// the success toast shows.
		waitFor("the login", () -> "You are logged in".equals(ShadowToast.getTextOfLatestToast()));
		// The stored password is the one the server returned at registration, not the text that
		// was typed.
		assertLoggedIn("ana", kept);
		next(login, MenuActivity.class);

		// Push registration runs in the background after login. Each backend record holds the id
		// in r[0] and the user in r[1], and the id must equal the one the app stored.
		waitFor("the registration id", () -> backend.registrations.values().stream()
				.anyMatch(r -> "ana".equals(r[1]) && r[0].equals(aop().getString("registrationId", ""))));
		// getRegistrationId later compares this stored number with the manifest's versionCode.
		assertEquals(1, aop().getInt("appVersion", 0));
	}

	@Test
	public void logInRefusedOrIncompleteStoresNothing() throws Exception {
		register("ana", "Ana Real", "secret");
		LoginActivity login = start(LoginActivity.class, new Intent());
		type(login, R.id.login, "ana");
		// The password is still empty, so no request is sent and no progress dialog opens.
		click(login, R.id.loginbutton);
		assertNull("an empty field sends nothing", ShadowDialog.getLatestDialog());

		type(login, R.id.password, "wrong");
		click(login, R.id.loginbutton);
		waitFor("the refusal", () -> "Not logged in, check user/password".equals(ShadowToast.getTextOfLatestToast()));
		// A refusal leaves "logged" unset and starts no other activity.
		assertEquals("", aop().getString("logged", ""));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void remindPasswordAnswersEachCase() throws Exception {
		register("ana", "Ana Real", "secret");
		LoginActivity login = start(LoginActivity.class, new Intent());
		// With the id field empty, the app answers locally before sending any request.
		click(login, R.id.buttonRememberPassword);
		assertEquals("Please, write your artist id", ShadowToast.getTextOfLatestToast());

		type(login, R.id.login, "ana");
		click(login, R.id.buttonRememberPassword);
		waitFor("the reminder", () -> "Please, check your e-mail".equals(ShadowToast.getTextOfLatestToast()));
		// The backend records the id that the reminder was requested for.
		assertEquals("ana", backend.reminders.get(0));

		// An id the backend does not know gets the contact-admin reply instead.
		type(login, R.id.login, "no one");
		click(login, R.id.buttonRememberPassword);
		waitFor("the refusal", () -> "Please, contact admin@paintvote.example".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Fills the registration form for "ana" with "secret" and the given repeat, and sends it. */
	private static void sendRegistration(RegisterArtistActivity register, String repeated) {
		type(register, R.id.name, "Ana Real");
		type(register, R.id.mail, "ana@mail.example");
		type(register, R.id.artistId, "ana");
		type(register, R.id.passwordRegister1, "secret");
		type(register, R.id.passwordRegister2, repeated);
		click(register, R.id.confirmRegister);
	}

	@Test
	public void registerLogsInTheNewArtist() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// The register button opens the form as a separate activity.
		click(login, R.id.registerButton);
		RegisterArtistActivity register = next(login, RegisterArtistActivity.class);
		sendRegistration(register, "secret");
		waitFor("the registration", () -> "You are registered".equals(ShadowToast.getTextOfLatestToast()));
		// The login kept after registering carries the password the backend stored for the new
		// user.
		assertLoggedIn("ana", backend.users.get("ana").password);
		next(register, MenuActivity.class);
	}

	@Test
	public void registerRefusedShowsTheServersErrorsAndCancelGoesToTheMenu() throws Exception {
		RegisterArtistActivity register = start(RegisterArtistActivity.class, new Intent());
		// The repeated password differs, so the server refuses and its error text appears in a
		// titled dialog.
		sendRegistration(register, "other");
		waitFor("the errors", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Register Errors".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("passwords do not match"));
		// A refused registration stores nothing on either side: no local login and no backend
		// user.
		assertEquals("", aop().getString("logged", ""));
		assertTrue(backend.users.isEmpty());

		// Cancel on the form still opens the menu, signed out.
		click(register, R.id.cancelRegister);
		next(register, MenuActivity.class);
	}

	@Test
	public void skipLoginOpensTheMenuSignedOutAndRegistersForPush() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		// Cancel skips the login. The menu then offers Sign In and hides the profile button.
		click(login, R.id.cancel);
		MenuActivity menu = next(login, MenuActivity.class);
		assertEquals("Sign In", text(menu, R.id.login));
		assertFalse(shown(menu, R.id.profile));

		// Even when signed out, the app registers for push. There is exactly one record, its id
		// matches the stored one, and its user field is empty.
		waitFor("the registration id", () -> backend.registrations.size() == 1
				&& backend.registrations.values().iterator().next()[0].equals(aop().getString("registrationId", "")));
		assertEquals("", backend.registrations.values().iterator().next()[1]);
	}

	@Test
	public void menuRegistersAgainOnlyWhenTheKeptIdIsFromAnotherVersion() throws Exception {
		// Seeds an id stored with version 1. Because that matches the current versionCode,
		// getRegistrationId returns it and the menu sends nothing.
		aop().edit().putString("registrationId", "kept").putInt("appVersion", 1).commit();
		start(MenuActivity.class, new Intent());
		// No event is expected, so there is no condition to wait on. The sleep gives background
		// work time to run, then idle delivers any reply it posted.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(backend.registrations.isEmpty());
		assertEquals("kept", aop().getString("registrationId", ""));

		// Version 0 no longer matches, so getRegistrationId returns "" and the menu registers
		// again, replacing the stored id.
		aop().edit().putInt("appVersion", 0).commit();
		start(MenuActivity.class, new Intent());
		waitFor("a new registration", () -> backend.registrations.size() == 1);
		assertFalse("kept".equals(aop().getString("registrationId", "")));
	}

	@Test
	public void logOutClearsTheLoginAndSignInOpensLogin() {
		logIn("ana", "x");
		MenuActivity menu = start(MenuActivity.class, new Intent());
		assertEquals("Log Out", text(menu, R.id.login));
		assertTrue(shown(menu, R.id.profile));
		// While signed in, this button logs out. It removes all three login keys rather than
		// blanking them.
		click(menu, R.id.login);
		assertEquals("You have been logged out", ShadowToast.getTextOfLatestToast());
		assertFalse(aop().contains("logged") || aop().contains("username") || aop().contains("password"));
		assertEquals("Sign In", text(menu, R.id.login));
		// Once signed out, the same button opens the login form.
		click(menu, R.id.login);
		next(menu, LoginActivity.class);
	}
}
