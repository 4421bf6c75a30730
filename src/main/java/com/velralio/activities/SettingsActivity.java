/*
 * Shows the preference screen from XML and keeps Model.serverUrl matched to the server URL
 * preference. A new URL is reduced to https plus its authority; if that differs from what was
 * typed, it is stored back, which calls the listener again, and on that pass the URL is applied
 * and the user is logged out. Input that cannot be parsed is reset to the default resource with a
 * toast. The listener is active only between onResume and onPause.
 */
package com.velralio.activities;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.velralio.R;
import com.velralio.model.Model;
import com.velralio.util.Util;

import java.net.MalformedURLException;
import java.net.URL;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final static String KEY_LANGUAGE = "pref_last_language";
	public final static String KEY_ACCOUNT_PROVISIONED = "pref_account_provisioned";
	public final static String KEY_TOS_ACCEPTED = "pref_tos_accepted";
	public final static String KEY_SERVER_URL = "pref_soonr_serverurl";

	private EditTextPreference serverUrl;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preference is looked up again on each resume before its text is copied into the
		// summary and into Model.serverUrl.
		initUI();
		updateServerUrl(serverUrl.getText());
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	private void initUI() {
		serverUrl = (EditTextPreference) findPreference(KEY_SERVER_URL);

		serverUrl.setEnabled(true);
	}

	private void updateServerUrl(final String url) {
		serverUrl.setSummary(url);
		Model.serverUrl = url;
	}

	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		if (key.equals(KEY_SERVER_URL)) {
			try {
				Uri uri = Uri.parse(serverUrl.getText());
				// Text without a scheme, such as a bare host name, parses with a null authority
				// and is treated as malformed.
				if (uri.getAuthority() == null) {
					throw new MalformedURLException(serverUrl.getText());
				}
				String url = String.format("%1$s://%2$s", "https", uri.getAuthority());
				new URL(url);
				if (!url.equals(serverUrl.getText())) {
					// store the https form; the change comes back here and logs out
					serverUrl.setText(url);
					return;
				}
				updateServerUrl(url);
				Util.doLogoutUser(this, null, MainActivity.class);
				Model.acceptCertFromUrl = null;
			} catch (final Exception e) {
				// Any failure restores the default server URL; that setText changes the preference
				// again and so reruns this listener with the default value.
				serverUrl.setText(getApplication().getString(R.string.serverUrl));
				Toast.makeText(this, R.string.info_url_format_wrong, Toast.LENGTH_SHORT).show();
			} finally {
				// The finally block also runs on the early return above, so the stored certificate
				// acceptance is removed on both passes of a change.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("acceptCertificate");
				editor.commit();
			}
		}
	}

}
