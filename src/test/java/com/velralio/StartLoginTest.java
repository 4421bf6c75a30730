/*
 * Tests the start of the app against the server: MainActivity sends a user who has not accepted
 * the terms to TermsOfServiceActivity and one who is not logged in to LoginActivity. Logging in
 * through the login screen ends in MainActivity, whose root listing, folder navigation, back
 * handling and logout are checked. Failed logins are told apart by their toast texts, and an
 * untrusted certificate is kept only after the user accepts it.
 */
package com.velralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.velralio.activities.LoginActivity;
import com.velralio.activities.MainActivity;
import com.velralio.activities.TermsOfServiceActivity;
import com.velralio.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartLoginTest extends ServiceTest {

	private static String startedBy(android.app.Activity activity) {
		// Takes the next started intent off the shadow's queue, so each call sees a later start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void newUserGoesToTermsThenLoginThenSeesRootFolderAndLogsOut() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_tos_accepted", false).commit();
		// Without accepted terms, MainActivity starts the terms screen.
		assertEquals(TermsOfServiceActivity.class.getName(), startedBy(Robolectric.buildActivity(MainActivity.class).setup().get()));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_tos_accepted", true).commit();
		// With the terms accepted but the singletons fresh from setup, there is no login, so
		// MainActivity starts the login screen.
		assertEquals(LoginActivity.class.getName(), startedBy(Robolectric.buildActivity(MainActivity.class).setup().get()));

		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), logIn(login, "demo", "demo"));
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.folder_list);
		// The root listing loads in the background.
		waitFor(() -> list.getAdapter() != null);
		assertEquals("Documents", list.getAdapter().getItem(0));
		assertEquals("Home", main.getTitle().toString());
		list.performItemClick(null, 0, 0);
		waitFor(() -> main.getTitle().toString().equals("Documents"));
		// The first back, inside Documents, goes up to the root without finishing; the second, at
		// the root, finishes.
		main.onBackPressed();
		waitFor(() -> main.getTitle().toString().equals("Home"));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		// A logout item built directly is passed to onOptionsItemSelected.
		main.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.ActionMenuItem(main, 0, R.id.menu_logout, 0, 0, null));
		assertEquals(LoginActivity.class.getName(), startedBy(main));
	}

	/** Logs in through the screen; returns the started activity, or the toast shown. */
	private static String logIn(final LoginActivity login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// Cleared so that the wait below only sees a toast from this attempt.
		ShadowToast.reset();
		login.findViewById(R.id.login_button).performClick();
		// A toast means the login failed; finishing means it succeeded.
		waitFor(() -> ShadowToast.getLatestToast() != null || login.isFinishing());
		// On success the activity it started is returned by class name, otherwise the toast's
		// text.
		return login.isFinishing() ? startedBy(login) : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginErrorsAreShown() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(login.getString(R.string.login_activity_empty_fields), logIn(login, "demo", ""));
		assertEquals(login.getString(R.string.login_activity_incorrect_credentials), logIn(login, "demo", "wrong"));
		// User gone is answered with the deleted-agent message.
		assertEquals(login.getString(R.string.login_activity_agent_deleted), logIn(login, "gone", "gone"));
		// A minimum version of 2 is answered as app too old; ServiceTest resets it before the next
		// test.
		server.minVersion = 2;
		assertEquals(login.getString(R.string.login_activity_app_too_old), logIn(login, "demo", "demo"));
	}

	@Test
	public void untrustedCertificateIsTrustedOnlyOnceAccepted() throws Exception {
		// Clearing both the static field and the preference leaves the server's certificate
		// unaccepted, so login asks first.
		Model.acceptCertFromUrl = null;
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("acceptCertificate").commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText("demo");
		((EditText) login.findViewById(R.id.login_password)).setText("demo");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> login.isFinishing());
		// Accepting stores the server URL in the preference.
		assertEquals(server.getUrl(), PreferenceManager.getDefaultSharedPreferences(app()).getString("acceptCertificate", null));
	}
}
