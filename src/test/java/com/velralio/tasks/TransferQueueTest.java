package com.velralio.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.velralio.AndroidApplication;
import com.velralio.ServiceTest;
import com.velralio.client.TransferQueueItem;
import com.velralio.client.TransferQueueItem.TransferState;
import com.velralio.client.cache.CacheDatabase;
import com.velralio.client.json.ItemDefinition;
import com.velralio.model.ContainerModel;
import com.velralio.model.InterfaceModel;
import com.velralio.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

public class TransferQueueTest extends ServiceTest {
	private final List<String> printUrls = new ArrayList<String>();

	@Before
	public void setUp() {
		login();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), "com.velralio.activities.DocumentViewerActivity");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				printUrls.add(intent.getStringExtra("url"));
			}
		}, new IntentFilter("SAVEANDPRINT"));
	}

	/** Queues the file and waits for the queue's final notification. */
	private TransferQueueItem upload(Uri uri, String folder, final String notification) throws Exception {
		Util.uploadFile((AndroidApplication) app(), uri, "test", folder, false, true);
		final NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> {
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (notification.equals(shadowOf(n).getContentTitle().toString())) {
					return true;
				}
			}
			return false;
		});
		return CacheDatabase.getInstance(app()).getTransferItems().get(0);
	}

	private Uri file(String name) throws Exception {
		File file = new File(app().getExternalFilesDir(null), name);
		FileUtils.writeStringToFile(file, "new text", "UTF-8");
		return Uri.fromFile(file);
	}

	@Test
	public void lockedFileIsRenamedUploadedAndPrinted() throws Exception {
		TransferQueueItem item = upload(file("notes.txt"), "2", "notes (demo).txt uploaded");
		assertEquals(TransferState.Completed, item.getState());
		waitFor(() -> !printUrls.isEmpty());
		ContainerModel folder = ContainerModel.getContainerModel(InterfaceModel.getInterfaceModel(), "2");
		folder.loadModel();
		String id = null;
		for (ItemDefinition stored : folder.getViewerContext().getItems()) {
			id = stored.getLabel().equals(item.getLabel()) ? stored.getId() : id;
		}
		assertEquals(server.getUrl() + "/print/" + id, printUrls.get(0));
	}

	@Test
	public void threeFailuresEndFailed() throws Exception {
		TransferQueueItem item = upload(file("report.txt"), "99", "Upload failed");
		assertEquals(TransferState.Failed, item.getState());
		assertEquals(3, item.getFailCount());
		assertTrue(printUrls.isEmpty());
	}

	@Test
	public void contentUriIsUploadedOnce() throws Exception {
		Uri uri = Uri.parse("content://com.example.files/memo.txt");
		shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("memo".getBytes()));
		TransferQueueItem item = upload(uri, "2", "memo.txt uploaded");
		assertEquals(TransferState.Completed, item.getState());
		assertEquals(0, item.getFailCount());
	}
}
