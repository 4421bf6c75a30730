package com.velralio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.velralio.R;
import com.velralio.ServiceTest;
import com.velralio.model.LoginModel;
import com.velralio.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTermsTest extends ServiceTest {

	@Test
	public void serverUrlIsForcedToHttpsAndLogsOut() {
		login();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditTextPreference url = (EditTextPreference) settings.findPreference(SettingsActivity.KEY_SERVER_URL);
		url.setText("http://files.example.org:8080/path");
		assertEquals("https://files.example.org:8080", Model.serverUrl);
		assertEquals("https://files.example.org:8080", url.getText());
		assertFalse(LoginModel.getLoginModel().isLoggedIn());
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());

		url.setText("http://files.example.org:port");
		assertEquals(settings.getString(R.string.serverUrl), url.getText());
		assertEquals(settings.getString(R.string.info_url_format_wrong), ShadowToast.getTextOfLatestToast());
		url.setText("files.example.org");
		assertEquals(settings.getString(R.string.serverUrl), url.getText());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void acceptingTheTermsOpensLogin() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
		preferences.edit().putBoolean(SettingsActivity.KEY_TOS_ACCEPTED, false).commit();
		TermsOfServiceActivity terms = Robolectric.buildActivity(TermsOfServiceActivity.class).setup().get();
		WebView page = (WebView) terms.findViewById(R.id.accept_tos_webview);
		assertEquals("file:///android_asset/tos/terms.html", shadowOf(page).getLastLoadedUrl());
		terms.findViewById(R.id.accept_tos).performClick();
		assertTrue(preferences.getBoolean(SettingsActivity.KEY_TOS_ACCEPTED, false));
		assertEquals(LoginActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
	}
}
