/*
 * Plain holder of what ScribbleActivity carries across a configuration change: the edited file's
 * path, id and hash, the loader threads, the lock record and a flag for the change itself. It does
 * no work of its own.
 */
package com.velralio.orientation;

import com.velralio.dao.LockDAO;
import com.velralio.tasks.OpenEditLoaderThread;
import com.velralio.tasks.ScribbleLoaderThread;

/** What ScribbleActivity keeps across a configuration change. */
public class ScribbleActivityState {
	public String editFilePath;
	public String editFileId;
	public String editFileHash;
	/**
	 * Keeping the threads here lets a download started before the change still be reached after
	 * it.
	 */
	private ScribbleLoaderThread loaderThread;
	private OpenEditLoaderThread openEditLoaderThread;
	private LockDAO lockFile;
	private boolean configurationChanged;

	public ScribbleLoaderThread getLoaderThread() {
		return loaderThread;
	}

	public void setLoaderThread(ScribbleLoaderThread loaderThread) {
		this.loaderThread = loaderThread;
	}

	public OpenEditLoaderThread getOpenEditLoaderThread() {
		return openEditLoaderThread;
	}

	public LockDAO getLockFile() {
		return lockFile;
	}

	public boolean isConfigurationChanged() {
		return configurationChanged;
	}

	public void setConfigurationChanged(boolean configurationChanged) {
		this.configurationChanged = configurationChanged;
	}
}
