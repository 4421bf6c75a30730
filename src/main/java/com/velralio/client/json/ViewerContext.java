package com.velralio.client.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A folder with its items, as the viewers show it. */
public class ViewerContext {
	public enum UrlType { CONTENTS }

	private final String label;
	private final List<ItemDefinition> items = new ArrayList<ItemDefinition>();

	public ViewerContext(JSONObject json) throws Exception {
		label = json.optString("label");
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			items.add(new ItemDefinition(array.getJSONObject(i)));
		}
	}

	public String getLabel() {
		return label;
	}

	public List<ItemDefinition> getItems() {
		return items;
	}
}
