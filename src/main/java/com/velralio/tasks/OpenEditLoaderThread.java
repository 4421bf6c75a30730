package com.velralio.tasks;

import android.content.Context;

import com.velralio.AndroidApplication;
import com.velralio.client.NetworkUtilities;
import com.velralio.client.cache.CacheFileIdentificator;
import com.velralio.fragments.ScribbleFragment.ScribbleLoadStatus;
import com.velralio.model.MediaModel;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a document into its edit folder, records it as open for editing and
 * reports progress and the outcome to the callback.
 */
public class OpenEditLoaderThread extends Thread implements NetworkUtilities.DownloadListener {
	private final AndroidApplication app;
	private volatile IOpenEditFragment callback;
	private final MediaModel model;
	private final String url;
	private volatile boolean cancelled;

	public OpenEditLoaderThread(Context context, IOpenEditFragment callback, MediaModel model, String url) {
		this.app = (AndroidApplication) context.getApplicationContext();
		this.callback = callback;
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
			} catch (IOException e) {
				loaded = false;
			}
		}
		IOpenEditFragment target = callback;
		if (target != null && !cancelled) {
			target.onLoadDocumentFinished(loaded ? ScribbleLoadStatus.SUCCESS : ScribbleLoadStatus.FAILED);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void onProgress(long percent) {
		IOpenEditFragment target = callback;
		if (target != null) {
			target.onProgressUpdate(percent);
		}
	}

	public MediaModel getModel() {
		return model;
	}

	public void cancel() {
		cancelled = true;
	}

	/** Stops reporting to the callback. */
	public void detach() {
		callback = null;
	}
}
