package com.velralio.client.json;

import org.json.JSONObject;

/** A file or folder of the service. */
public class ItemDefinition {
	private final String id;
	private final String label;
	private final String mimeType;
	private final String rcid;
	private final boolean folder;

	public ItemDefinition(JSONObject json) {
		id = json.optString("id");
		label = json.optString("label");
		mimeType = json.optString("mimeType");
		rcid = json.optString("rcid");
		folder = json.optBoolean("folder");
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getRcid() {
		return rcid;
	}

	public boolean isFolder() {
		return folder;
	}
}
