/*
 * Shared base of the download threads. It acts as the download listener and forwards the progress,
 * then the outcome, to the callback.
 */
package com.velralio.tasks;

import com.velralio.client.NetworkUtilities;
import com.velralio.fragments.ScribbleFragment.ScribbleLoadStatus;

/** A document download that reports its progress and outcome to a callback until cancelled or detached. */
abstract class LoaderThread extends Thread implements NetworkUtilities.DownloadListener {
	/**
	 * Both fields are volatile so that a detach or cancel on the main thread is seen by the
	 * download thread.
	 */
	private volatile IOpenEditFragment callback;
	private volatile boolean cancelled;

	LoaderThread(IOpenEditFragment callback) {
		this.callback = callback;
	}

	/** Reports the outcome unless cancelled or detached. */
	protected void finished(boolean loaded) {
		// A local copy, so a detach between the check and the call cannot lead to a call on null.
		IOpenEditFragment target = callback;
		if (target != null && !cancelled) {
			target.onLoadDocumentFinished(loaded ? ScribbleLoadStatus.SUCCESS : ScribbleLoadStatus.FAILED);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Progress still goes out after cancel; only detach stops it.
	 */
	public void onProgress(long percent) {
		IOpenEditFragment target = callback;
		if (target != null) {
			target.onProgressUpdate(percent);
		}
	}

	public void cancel() {
		cancelled = true;
	}

	/** Stops reporting to the callback. */
	public void detach() {
		callback = null;
	}
}
