/*
 * Downloads a document to its edit path, then records the edit lock and loads the item, whose
 * cached JSON uploadEditedFiles reads later. Only a failed download or a failed lock record
 * reports FAILED; the item load keeps its own result. The thread holds the application, not the
 * context passed in.
 */
package com.velralio.tasks;

import android.content.Context;

import com.velralio.AndroidApplication;
import com.velralio.client.NetworkUtilities;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.model.InterfaceModel;
import com.velralio.model.ItemModel;
import com.velralio.model.MediaModel;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a document into its edit folder, records it as open for editing (its item is kept in
 * the cache for the upload of changes) and reports progress and the outcome to the callback.
 */
public class OpenEditLoaderThread extends LoaderThread {
	private final AndroidApplication app;
	private final MediaModel model;
	private final String url;

	public OpenEditLoaderThread(Context context, IOpenEditFragment callback, MediaModel model, String url) {
		super(callback);
		this.app = (AndroidApplication) context.getApplicationContext();
		this.model = model;
		this.url = url;
	}

	@Override
	public void run() {
		File file = CacheFileIdentificator.getFileForEditing(model.getDefinitionId(), model.getParentId(), model.getFilename());
		boolean loaded = NetworkUtilities.download(url, file, this);
		if (loaded) {
			try {
				app.addEditLockedFile(file.getAbsolutePath(), model.getDefinitionId(), model.getParentId());
				// Runs on this thread before finished, so the item's cache file has been written
				// by the time success is reported, unless that load failed.
				ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), model.getDefinitionId()).loadModel();
			} catch (IOException e) {
				loaded = false;
			}
		}
		finished(loaded);
	}

	public MediaModel getModel() {
		return model;
	}
}
