/*
 * Logs in by posting the credentials and the app's version code, and keeps the outcome and the
 * session in one shared instance. The credentials go into the default shared preferences only
 * after a success. Model.loadModel calls checkErrorCodeAndTryLogin on every answer, so an expired
 * session is renewed with the stored credentials and the request is retried. isLoggedIn reads the
 * stored user name, not the session.
 */
package com.velralio.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velralio.client.NetworkUtilities;
import com.velralio.client.json.LoginResult;
import com.velralio.client.json.LoginResult.LoginResultCode;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Logs in to the service, remembers the user name and password for later logins and holds the
 * session of the last successful one.
 */
public class LoginModel extends Model {
	/**
	 * Package-private so that Model.getUsername can read the same preference.
	 */
	static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static LoginModel instance;

	private LoginResult loginResult;
	/**
	 * Volatile so that a session set by a login on one thread is seen by getSession on others.
	 */
	private volatile String session;

	public static synchronized LoginModel getLoginModel() {
		if (instance == null) {
			instance = new LoginModel();
		}
		return instance;
	}

	/**
	 * No error in data: false. An expired session: logs in again with the remembered credentials
	 * and returns true when that worked. Any other code, or the code of a failed login, is thrown.
	 */
	public static boolean checkErrorCodeAndTryLogin(JSONObject data) throws IllegalAccessException {
		if (!data.has("error")) {
			return false;
		}
		String code = data.optString("error");
		if ("sessionExpired".equals(code)) {
			LoginModel model = getLoginModel();
			model.login(getUsername(), preferences().getString(KEY_PASSWORD, null));
			if (model.getModelResultType() == ModelResultType.SUCCESS) {
				return true;
			}
			// A failed re-login throws its own code instead, e.g. a login that hit an SSLException
			// throws IllegalAccessException("untrustedCertificate").
			code = model.getLoginResult().getLoginResultCode().name();
		}
		throw new IllegalAccessException(code);
	}

	/** Logs in, remembers the credentials when that worked, and notifies the observers. */
	public synchronized void login(String username, String password) {
		LoginResult result;
		try {
			// A failure to read the package info also ends in the general catch below, as a
			// connection error.
			int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			result = new LoginResult(NetworkUtilities.postForm("/api/login",
					"username", username, "password", password, "version", Integer.toString(version)));
		} catch (SSLException e) {
			result = new LoginResult(LoginResultCode.untrustedCertificate);
		} catch (Exception e) {
			result = new LoginResult(LoginResultCode.connectionError);
		}
		loginResult = result;
		if (result.getLoginResult()) {
			session = result.getSession();
			preferences().edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).commit();
			modelResultType = ModelResultType.SUCCESS;
		} else {
			modelResultType = ModelResultType.ERROR;
		}
		// Observable notifies only after setChanged, so both outcomes reach the observers.
		setChanged();
		notifyObservers();
	}

	/** Forgets the session and the credentials. */
	public void logout() {
		session = null;
		preferences().edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).commit();
	}

	public boolean isLoggedIn() {
		return getUsername() != null;
	}

	public String getSession() {
		return session;
	}

	public LoginResult getLoginResult() {
		return loginResult;
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected String getPath() {
		return "/api/login";
	}

	@Override
	protected void parse(JSONObject result) {
	}
}
