package com.velralio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velralio.R;
import com.velralio.client.json.LoginResult.LoginResultCode;
import com.velralio.model.LoginModel;
import com.velralio.model.Model;

import java.util.Observable;
import java.util.Observer;

/** Asks for user name and password and logs in; an untrusted certificate of the server is offered for acceptance. */
public class LoginActivity extends Activity implements Observer {
	private EditText username;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		username = (EditText) findViewById(R.id.login_username);
		password = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		LoginModel.getLoginModel().addObserver(this);
	}

	@Override
	protected void onStop() {
		LoginModel.getLoginModel().deleteObserver(this);
		super.onStop();
	}

	private void login() {
		final String user = username.getText().toString().trim();
		final String pass = password.getText().toString();
		if (user.length() == 0 || pass.length() == 0) {
			Toast.makeText(this, R.string.login_activity_empty_fields, Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread() {
			public void run() {
				LoginModel.getLoginModel().login(user, pass);
			}
		}.start();
	}

	public void update(Observable observable, Object data) {
		final LoginModel model = (LoginModel) observable;
		runOnUiThread(new Runnable() {
			public void run() {
				LoginResultCode code = model.getLoginResult().getLoginResultCode();
				if (code == LoginResultCode.success) {
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
					finish();
				} else if (code == LoginResultCode.untrustedCertificate) {
					askToAcceptCertificate();
				} else {
					int message = R.string.login_activity_connection_error;
					if (code == LoginResultCode.incorrectCredentials) {
						message = R.string.login_activity_incorrect_credentials;
					} else if (code == LoginResultCode.agentDeletedFromService) {
						message = R.string.login_activity_agent_deleted;
					} else if (code == LoginResultCode.appVersionTooOld) {
						message = R.string.login_activity_app_too_old;
					}
					Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void askToAcceptCertificate() {
		new AlertDialog.Builder(this).setTitle(R.string.login_activity_certificate_title)
				.setMessage(getString(R.string.login_activity_certificate_question, Model.serverUrl))
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Model.acceptCertFromUrl = Model.serverUrl;
						PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
								.putString("acceptCertificate", Model.serverUrl).commit();
						login();
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menu_settings, 0, R.string.menu_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
