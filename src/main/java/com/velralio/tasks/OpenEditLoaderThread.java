package com.velralio.tasks;

import com.velralio.model.MediaModel;

/** Downloads a document for editing in another app. */
public class OpenEditLoaderThread extends Thread {
	private final MediaModel model;

	public OpenEditLoaderThread(MediaModel model) {
		this.model = model;
	}

	public MediaModel getModel() {
		return model;
	}

	public void cancel() {
	}

	public void detach() {
	}
}
