// Stand-in for the phone's SMS/MMS store (the "mms-sms" and "sms" providers), for runs and tests,
// which register it for both authorities: its own small database of canonical addresses, threads
// and SMS. Serves what the strongbox asks: the conversations in the simple form (the threads
// table's column order: _id, date, message_count, recipient_ids, snippet, snippet_cs, read, type),
// a conversation's messages (transport_type "sms"), delete of a conversation's messages, a
// canonical address by id, and insert into content://sms/ (a thread per address, as the phone
// keeps them).
package com.galmera.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SmsStoreStub extends ContentProvider {

	private SQLiteOpenHelper _helper;

	@Override
	public boolean onCreate() {
		_helper = new SQLiteOpenHelper(getContext(), "sms-store-stub.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
				db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0,"
						+ " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
						+ " snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, type INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
						+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER, body TEXT)");
				db.execSQL("CREATE VIEW conversation_messages AS SELECT *, 'sms' AS transport_type FROM sms");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// one version only
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = _helper.getReadableDatabase();
		String path = uri.getPath();
		if ("mms-sms".equals(uri.getAuthority()) && "/conversations".equals(path)) {
			// The threads table is returned as stored; the phone computes this simple form from
			// its own tables.
			return db.query("threads", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if ("mms-sms".equals(uri.getAuthority()) && path.startsWith("/conversations/")) {
			// Messages come from a view over the SMS table only, so a conversation here never
			// contains MMS.
			return db.query("conversation_messages", projection,
					DatabaseUtils.concatenateWhere(selection, "thread_id=?"),
					threadArgs(uri, selectionArgs), null, null, sortOrder);
		}
		if ("mms-sms".equals(uri.getAuthority()) && path.startsWith("/canonical-address/")) {
			return db.query("canonical_addresses", new String[] { "address" }, "_id=?",
					new String[] { uri.getLastPathSegment() }, null, null, null);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!"sms".equals(uri.getAuthority())) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = _helper.getWritableDatabase();
		long addressId = findOrInsert(db, "canonical_addresses", "address",
				values.getAsString("address"));
		long threadId = findOrInsert(db, "threads", "recipient_ids", Long.toString(addressId));
		ContentValues row = new ContentValues(values);
		row.put("thread_id", threadId);
		long id = db.insert("sms", null, row);
		updateThread(db, threadId);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!"mms-sms".equals(uri.getAuthority()) || !uri.getPath().startsWith("/conversations/")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = _helper.getWritableDatabase();
		int count = db.delete("sms", DatabaseUtils.concatenateWhere(selection, "thread_id=?"),
				threadArgs(uri, selectionArgs));
		updateThread(db, ContentUris.parseId(uri));
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The phone's SMS provider accepts updates, for example to mark messages read; this stub
		// throws on any update.
		throw new UnsupportedOperationException("The app updates nothing in the SMS store");
	}

	@Override
	public String getType(Uri uri) {
		// the app asks no types
		return null;
	}

	private static String[] threadArgs(Uri uri, String[] selectionArgs) {
		// The thread id from the uri's last segment is appended after the caller's arguments,
		// matching the "thread_id=?" added at the end of the where clause.
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
	}

	private static long findOrInsert(SQLiteDatabase db, String table, String column, String value) {
		Cursor c = db.query(table, new String[] { "_id" }, column + "=?", new String[] { value },
				null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put(column, value);
		return db.insert(table, null, values);
	}

	/** The thread's count, date and snippet from its messages, as the phone keeps them; an emptied thread goes. */
	private static void updateThread(SQLiteDatabase db, long threadId) {
		String[] args = new String[] { Long.toString(threadId) };
		// The emptied thread is deleted first, so the update that follows touches only a thread
		// that still has messages.
		db.execSQL("DELETE FROM threads WHERE _id=? AND NOT EXISTS (SELECT 1 FROM sms WHERE thread_id=threads._id)",
				args);
		db.execSQL("UPDATE threads SET message_count=(SELECT COUNT(*) FROM sms WHERE thread_id=threads._id),"
				+ " date=(SELECT MAX(date) FROM sms WHERE thread_id=threads._id),"
				+ " snippet=(SELECT body FROM sms WHERE thread_id=threads._id ORDER BY date DESC LIMIT 1)"
				+ " WHERE _id=?", args);
	}
}
