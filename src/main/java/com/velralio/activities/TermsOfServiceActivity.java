/*
 * Shows the terms of service and records acceptance: the accept button stores KEY_TOS_ACCEPTED as
 * true, opens LoginActivity and closes this screen.
 */
package com.velralio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.velralio.R;

import java.io.IOException;

public class TermsOfServiceActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tos_activity);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		final Button acceptButton = (Button) findViewById(R.id.accept_tos);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(SettingsActivity.KEY_TOS_ACCEPTED, true);
				editor.commit();

				Intent intent = new Intent(TermsOfServiceActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();

			}
		});

		try {
			String[] tos = getAssets().list("tos");
			// The terms page is loaded only when the tos asset folder lists exactly one entry;
			// otherwise the web view stays empty, while the accept button still works.
			if (tos.length == 1) {
				WebView webview = (WebView) findViewById(R.id.accept_tos_webview);
				webview.loadUrl("file:///android_asset/tos/terms.html");
			}
		} catch (IOException e) {
			// A failed asset listing is only printed, leaving the web view blank.
			e.printStackTrace();
		}

	}
}
