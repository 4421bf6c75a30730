package com.velralio.client.cache;

import android.os.Environment;

import com.velralio.client.json.ViewerContext;

import java.io.File;

/** Names the app's files under external storage: cached contents, uploads and edited documents. */
public class CacheFileIdentificator {
	private final String category;
	private final String id;
	private final ViewerContext.UrlType urlType;

	public CacheFileIdentificator(String category, String id, ViewerContext.UrlType urlType) {
		this.category = category;
		this.id = id;
		this.urlType = urlType;
	}

	/** The cache file of this id in its category, e.g. cache/images/3_contents. */
	public File getFile() {
		return new File(getDir("cache/" + category), urlType == null ? id : id + "_" + urlType.name().toLowerCase());
	}

	public static File getUploadsDir() {
		return getDir("uploads");
	}

	public static File getOrigPdfEditDir() {
		return getDir("pdfedit/orig");
	}

	public static File getScribblePdfEditDir() {
		return getDir("pdfedit/scribble");
	}

	/** The local copy of a document opened for editing; its folder is named after the parent id. */
	public static File getFileForEditing(String definitionId, String parentId, String filename) {
		return new File(getDir("edit/" + parentId), filename);
	}

	private static File getDir(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), "velralio/" + path);
		dir.mkdirs();
		return dir;
	}
}
