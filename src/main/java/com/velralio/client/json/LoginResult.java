package com.velralio.client.json;

import org.json.JSONObject;

/** The answer to a login: success with a session, or a result code. */
public class LoginResult {
	public enum LoginResultCode { success, incorrectCredentials, agentDeletedFromService, appVersionTooOld, untrustedCertificate, connectionError }

	private final LoginResultCode loginResultCode;
	private String session;

	public LoginResult(LoginResultCode code) {
		loginResultCode = code;
	}

	public LoginResult(JSONObject data) {
		LoginResultCode code = LoginResultCode.success;
		if (data.has("error")) {
			try {
				code = LoginResultCode.valueOf(data.optString("error"));
			} catch (IllegalArgumentException e) {
				code = LoginResultCode.connectionError;
			}
		} else {
			session = data.optJSONObject("result").optString("session");
		}
		loginResultCode = code;
	}

	public Boolean getLoginResult() {
		return loginResultCode == LoginResultCode.success;
	}

	public LoginResultCode getLoginResultCode() {
		return loginResultCode;
	}

	public String getSession() {
		return session;
	}
}
