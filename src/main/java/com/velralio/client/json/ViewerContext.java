package com.velralio.client.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A folder with its items, as the viewers show it. */
public class ViewerContext {
	public enum UrlType { CONTENTS }

	private final String id;
	private final String label;
	private final String parentId;
	private final List<ItemDefinition> items = new ArrayList<ItemDefinition>();

	public ViewerContext(JSONObject json) throws Exception {
		id = json.getString("id");
		label = json.optString("label");
		parentId = json.optString("parentId");
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			items.add(new ItemDefinition(array.getJSONObject(i)));
		}
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getParentId() {
		return parentId;
	}

	public List<ItemDefinition> getItems() {
		return items;
	}
}
