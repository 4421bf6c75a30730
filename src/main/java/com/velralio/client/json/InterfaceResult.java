package com.velralio.client.json;

import org.json.JSONObject;

/** The service's interface: root folder and base URLs. */
public class InterfaceResult {
	private final String rootFolderId;
	private final BaseUrls baseUrls;

	public InterfaceResult(JSONObject json) {
		rootFolderId = json.optString("rootFolderId");
		baseUrls = new BaseUrls(json.optJSONObject("baseUrls"));
	}

	public String getRootFolderId() {
		return rootFolderId;
	}

	public BaseUrls getBaseUrls() {
		return baseUrls;
	}

	public static class BaseUrls {
		private final String contents;
		private final String print;

		BaseUrls(JSONObject json) {
			contents = json.optString("contents");
			print = json.optString("print");
		}

		public String getContents() {
			return contents;
		}

		public String getPrint() {
			return print;
		}
	}
}
