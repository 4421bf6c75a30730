package com.velralio.client.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velralio.client.TransferQueueItem;
import com.velralio.client.TransferQueueItem.TransferState;

import java.util.ArrayList;
import java.util.List;

/** The app's database: the items of the upload queue. */
public class CacheDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "transfers";
	private static CacheDatabase instance;

	private CacheDatabase(Context context) {
		super(context, "cache.db", null, 1);
	}

	public static synchronized CacheDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new CacheDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, mime TEXT, label TEXT,"
				+ " rcid TEXT, folder INTEGER, isunique INTEGER, print INTEGER, state TEXT, failcount INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Inserts a new item (and gives it its id), or updates a stored one. */
	public synchronized void addTransferItem(TransferQueueItem item) {
		ContentValues values = new ContentValues();
		values.put("uri", item.getSourceUri().toString());
		values.put("mime", item.getMimeType());
		values.put("label", item.getLabel());
		values.put("rcid", item.getRemoteClientId());
		values.put("folder", item.getFolderId());
		values.put("isunique", item.isUnique());
		values.put("print", item.isPrint());
		values.put("state", item.getState().name());
		values.put("failcount", item.getFailCount());
		if (item.getId() == null) {
			item.setId(getWritableDatabase().insert(TABLE, null, values));
		} else {
			getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { item.getId().toString() });
		}
	}

	/** The oldest pending item, or null. */
	public synchronized TransferQueueItem getPendingItem() {
		List<TransferQueueItem> items = query("state = ?", new String[] { TransferState.Pending.name() }, "1");
		return items.isEmpty() ? null : items.get(0);
	}

	/** All items of the queue, oldest first. */
	public synchronized List<TransferQueueItem> getTransferItems() {
		return query(null, null, null);
	}

	private List<TransferQueueItem> query(String selection, String[] args, String limit) {
		List<TransferQueueItem> items = new ArrayList<TransferQueueItem>();
		Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "_id", limit);
		try {
			while (c.moveToNext()) {
				TransferQueueItem item = new TransferQueueItem(Uri.parse(c.getString(1)), c.getString(2), c.getString(3),
						c.getString(4), c.getLong(5), c.getInt(6) != 0, c.getInt(7) != 0);
				item.setId(c.getLong(0));
				item.setState(TransferState.valueOf(c.getString(8)));
				item.setFailCount(c.getInt(9));
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}
}
