/*
 * Base of the service models. A subclass supplies the path and parses the answer's "result"
 * object. loadModel fetches the answer, retries once after a re-login, parses it, writes the JSON
 * to a per-model cache file and notifies the observers. init must run first, because the static
 * context backs the preferences, the cache and ConnectionState.
 */
package com.velralio.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velralio.client.NetworkUtilities;
import com.velralio.client.cache.CacheFileIdentificator;

import java.io.File;
import java.util.Observable;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * A piece of the service's data: loaded from the service as JSON, kept in the cache and announced
 * to the observers.
 */
public abstract class Model extends Observable {
	public enum ModelResultType { SUCCESS, ERROR }

	/** The service's base URL, e.g. https://host:port (the setting pref_soonr_serverurl). */
	public static String serverUrl;
	/** The server URL whose own certificate the user accepted, or null. */
	public static String acceptCertFromUrl;
	public static ConnectionState connectionState;
	protected static Context context;

	protected ModelResultType modelResultType;
	private JSONObject result;

	public static void init(Context appContext) {
		context = appContext;
		connectionState = new ConnectionState();
	}

	public static String getUsername() {
		return LoginModel.preferences().getString(LoginModel.KEY_USERNAME, null);
	}

	/** The service path that answers this model, e.g. /api/item?id=3. */
	protected abstract String getPath();

	/** Takes the "result" object of the answer. */
	protected abstract void parse(JSONObject result) throws Exception;

	/** GETs the model from the service, keeps it in the cache and notifies the observers. */
	public void loadModel() {
		try {
			JSONObject data = NetworkUtilities.getJson(getPath());
			if (LoginModel.checkErrorCodeAndTryLogin(data)) {
				data = NetworkUtilities.getJson(getPath());
			}
			// parse runs before result is stored, so a parse failure keeps the previous result and
			// reports ERROR. A missing "result" object, such as an error answer to the retried
			// request, also ends in ERROR.
			setResult(data.getJSONObject("result"));
			// The cache write comes after parsing, so a failed write still reports ERROR even
			// though the new result is already in memory.
			FileUtils.writeStringToFile(getCacheFile(), result.toString(), "UTF-8");
		} catch (Exception e) {
			modelResultType = ModelResultType.ERROR;
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * Reads the last written cache file without notifying the observers. A missing or unreadable
	 * file gives ERROR.
	 */
	public void loadOnlyFromCache() {
		try {
			setResult(new JSONObject(FileUtils.readFileToString(getCacheFile(), "UTF-8")));
		} catch (Exception e) {
			modelResultType = ModelResultType.ERROR;
		}
	}

	private void setResult(JSONObject json) throws Exception {
		parse(json);
		result = json;
		modelResultType = ModelResultType.SUCCESS;
	}

	private File getCacheFile() {
		// The file name is the class name plus the hash of the path, so ItemModel gets different
		// files for "/api/item?id=3" and "/api/item?id=4".
		return new CacheFileIdentificator("json", getClass().getSimpleName() + "_" + getPath().hashCode(), null).getFile();
	}

	public boolean isLoadedInMemory() {
		return result != null;
	}

	public ModelResultType getModelResultType() {
		return modelResultType;
	}

	public static class ConnectionState {
		public boolean isDataConnectionAvailable() {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
	}
}
