package com.velralio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velralio.activities.SettingsActivity;
import com.velralio.dao.LockDAO;
import com.velralio.model.ContainerModel;
import com.velralio.model.Model;
import com.velralio.tasks.TransferQueue;
import com.velralio.util.Util;

import java.io.FileInputStream;
import java.io.IOException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The application: settings into the model, the upload queue and the documents open for editing. */
public class AndroidApplication extends Application {
	private static final AtomicInteger notificationId = new AtomicInteger(1000);

	public volatile TransferQueue transferQueueThread;
	/** Ids of the files uploaded since the start. */
	public List<String> editedFilesName = new CopyOnWriteArrayList<String>();
	private final List<LockDAO> editLockedFiles = new CopyOnWriteArrayList<LockDAO>();

	@Override
	public void onCreate() {
		super.onCreate();
		Model.init(this);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Model.serverUrl = preferences.getString(SettingsActivity.KEY_SERVER_URL, getString(R.string.serverUrl));
		Model.acceptCertFromUrl = preferences.getString("acceptCertificate", null);
	}

	public static int getNextNotificationId() {
		return notificationId.incrementAndGet();
	}

	public List<LockDAO> getEditLockedFiles() {
		return editLockedFiles;
	}

	/** Records the file as open for editing, with the MD5 of its contents now. */
	public void addEditLockedFile(String path, String fileId, String parentId) throws IOException {
		LockDAO lock = new LockDAO(path, fileId, parentId, Util.getMD5Hash(new FileInputStream(path)));
		editLockedFiles.remove(lock);
		editLockedFiles.add(lock);
	}

	/** Forgets the folder listings loaded so far. */
	public void clearMenuPreload() {
		ContainerModel.clearCache();
	}

	/** Starts the upload queue unless it runs already. */
	public synchronized void startTransferQueue(Context context) {
		if (transferQueueThread == null || !transferQueueThread.isAlive()) {
			TransferQueue queue = new TransferQueue(this);
			queue.setContext(context);
			transferQueueThread = queue;
			queue.start();
		}
	}
}
