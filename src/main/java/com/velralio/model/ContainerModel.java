/*
 * Loads a folder's listing from the service into a ViewerContext and hands out one shared model
 * per folder id, so everyone asking for the same folder gets the same instance and sees its loads.
 * The per-id map lasts until clearCache. That call only empties the map, and models already handed
 * out keep working.
 */
package com.velralio.model;

import com.velralio.client.json.ViewerContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** A folder's listing; the models of the folders seen are kept until the cache is cleared. */
public class ContainerModel extends Model {
	private static final Map<String, ContainerModel> cache = new HashMap<String, ContainerModel>();
	private final String id;
	private ViewerContext viewerContext;

	private ContainerModel(String id) {
		this.id = id;
	}

	/**
	 * Synchronized so two threads asking for an unseen id still get one instance, not two.
	 */
	public static synchronized ContainerModel getContainerModel(InterfaceModel ifModel, String id) {
		ContainerModel model = cache.get(id);
		if (model == null) {
			model = new ContainerModel(id);
			cache.put(id, model);
		}
		return model;
	}

	public static synchronized void clearCache() {
		cache.clear();
	}

	public ViewerContext getViewerContext() {
		return viewerContext;
	}

	@Override
	protected String getPath() {
		return "/api/container?id=" + id;
	}

	@Override
	protected void parse(JSONObject result) throws Exception {
		viewerContext = new ViewerContext(result);
	}
}
