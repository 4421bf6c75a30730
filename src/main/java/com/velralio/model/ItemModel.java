/*
 * Loads one item's definition. Unlike folders, each call builds a fresh model, so a definition
 * seen before is reached again only through loadModel or through loadOnlyFromCache, whose cache
 * file depends on the id alone.
 */
package com.velralio.model;

import com.velralio.client.json.ItemDefinition;

import org.json.JSONObject;

/** One item (file or folder) of the service. */
public class ItemModel extends Model {
	private final String id;
	private ItemDefinition itemDefinition;

	private ItemModel(String id) {
		this.id = id;
	}

	public static ItemModel getItemModel(InterfaceModel ifModel, String id) {
		return new ItemModel(id);
	}

	/**
	 * Returns the same field as getItemDefinition, which is null until a load has parsed.
	 */
	public ItemDefinition getItemResult() {
		return itemDefinition;
	}

	public ItemDefinition getItemDefinition() {
		return itemDefinition;
	}

	@Override
	protected String getPath() {
		return "/api/item?id=" + id;
	}

	@Override
	protected void parse(JSONObject result) {
		itemDefinition = new ItemDefinition(result);
	}
}
