/*
 * One process-wide model of the service's interface. getContentsUrl needs it loaded first, because
 * it reads the parsed base URLs.
 */
package com.velralio.model;

import com.velralio.client.json.InterfaceResult;

import org.json.JSONObject;

/** The service's interface: its base URLs and the root folder. */
public class InterfaceModel extends Model {
	private static InterfaceModel instance;
	private InterfaceResult interfaceResult;

	public static synchronized InterfaceModel getInterfaceModel() {
		if (instance == null) {
			instance = new InterfaceModel();
		}
		return instance;
	}

	public InterfaceResult getInterfaceResult() {
		return interfaceResult;
	}

	/** The full URL of an item's stored contents. */
	public String getContentsUrl(String id) {
		return serverUrl + interfaceResult.getBaseUrls().getContents() + id;
	}

	@Override
	protected String getPath() {
		return "/api/interface";
	}

	@Override
	protected void parse(JSONObject result) {
		interfaceResult = new InterfaceResult(result);
	}
}
