/*
 * Static helpers for logging out, queueing uploads into the transfer queue, finding edited
 * documents by their MD5 hash, building a chooser that leaves out this app, and checking the
 * platform level and screen size. uploadEditedFiles builds on uploadFile, on getMD5Hash and on the
 * item JSON that OpenEditLoaderThread cached.
 */
package com.velralio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.velralio.AndroidApplication;
import com.velralio.client.TransferQueueItem;
import com.velralio.client.cache.CacheDatabase;
import com.velralio.dao.LockDAO;
import com.velralio.model.InterfaceModel;
import com.velralio.model.ItemModel;
import com.velralio.model.LoginModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Util {

	/** Forgets the session and the credentials, stops the upload queue and starts target as a new task. */
	public static void doLogoutUser(Activity activity, Bundle extras, Class<?> target) {
		// The credentials are forgotten first, so the new task starts with no stored user.
		LoginModel.getLoginModel().logout();
		AndroidApplication app = (AndroidApplication) activity.getApplication();
		if (app.transferQueueThread != null) {
			app.transferQueueThread.setStopped(true);
		}
		Intent intent = new Intent(activity, target);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// NEW_TASK with CLEAR_TASK drops the whole back stack and leaves target as the only
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/** Queues the file for upload into the folder parentId and starts the queue. */
	public static void uploadFile(AndroidApplication app, Uri uri, String rcid, String parentId, boolean unique, boolean print) {
		String label = uri.getLastPathSegment();
		// Long.valueOf throws on a null or non-numeric parentId. The MIME type comes from the
		// extension of the last path segment.
		TransferQueueItem item = new TransferQueueItem(uri, getMimeType(label), label, rcid, Long.valueOf(parentId), unique, print);
		CacheDatabase.getInstance(app).addTransferItem(item);
		app.startTransferQueue(app);
	}

	/** The MIME type of a file name's extension, or null. */
	public static String getMimeType(String name) {
		// Takes the text after the last dot and lowercases it, so "Report.PDF" gives "pdf" and
		// then "application/pdf". A name without a dot is looked up whole, because lastIndexOf
		// gives -1 and substring then starts at 0.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	/** Queues each document open for editing whose contents changed since it was last queued or opened. */
	public static void uploadEditedFiles(Context context) {
		AndroidApplication app = (AndroidApplication) context.getApplicationContext();
		for (LockDAO lock : app.getEditLockedFiles()) {
			// Documents not marked as edited are skipped without being read.
			if (!lock.isEdited()) {
				continue;
			}
			File file = new File(lock.getPath());
			try {
				String hash = getMD5Hash(new FileInputStream(file));
				// Only changed contents are queued. The stored hash is updated before queueing, so
				// the same contents are queued once.
				if (!hash.equals(lock.getHash())) {
					ItemModel item = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), lock.getFileId());
					item.loadOnlyFromCache();
					// The rcid comes only from the item's cached JSON and is null when there is no
					// cache file.
					String rcid = item.getItemResult() == null ? null : item.getItemDefinition().getRcid();
					lock.setHash(hash);
					uploadFile(app, Uri.fromFile(file), rcid, lock.getParentId(), false, false);
				}
			} catch (IOException e) {
				// the file is gone: nothing to upload
			}
		}
	}

	/**
	 * Reads the stream to its end and closes it in every case. The digest is 32 lowercase hex
	 * digits, two per byte, e.g. byte -1 gives "ff" and byte 10 gives "0a".
	 */
	public static String getMD5Hash(InputStream in) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				digest.update(buffer, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	/** A chooser of the other apps that handle the uri, or null when there is none. */
	public static Intent createFilteredChooser(Context context, String action, Uri uri, String mimeType, String title) {
		Intent intent = new Intent(action);
		intent.setDataAndType(uri, mimeType);
		List<Intent> targets = new ArrayList<Intent>();
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			// This app's own activities are left out.
			if (!info.activityInfo.packageName.equals(context.getPackageName())) {
				targets.add(new Intent(intent).setPackage(info.activityInfo.packageName));
			}
		}
		if (targets.isEmpty()) {
			return null;
		}
		// The first target becomes the chooser's intent and the rest go in as initial intents, so
		// each app is offered once.
		Intent chooser = Intent.createChooser(targets.remove(0), title);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
		return chooser;
	}

	public static boolean isHoneycombTablet(Context context) {
		// True for API 11 or later with an xlarge screen size.
		return Build.VERSION.SDK_INT >= 11 && (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isIceCreamAndHigher() {
		return Build.VERSION.SDK_INT >= 14;
	}
}
