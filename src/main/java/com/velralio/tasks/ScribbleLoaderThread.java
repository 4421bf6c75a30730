package com.velralio.tasks;

/** Downloads a PDF into the cache for annotation. */
public class ScribbleLoaderThread extends Thread {
	public ScribbleLoaderThread(IOpenEditFragment callback, String filename, String mimetype, String rcid, String fileid, String parentid, String url) {
	}

	public void cancel() {
	}

	public void detach() {
	}
}
