// Stand-in for the phone's media store (authority "media"), for runs and tests: the images and
// video tables of content://media/external/images/media and .../video/media in a small SQLite
// database of its own, with the columns the strongbox reads and writes. Query (selection, order),
// insert (filling bucket_id and bucket_display_name from the file's folder, as the phone does) and
// delete by id or selection. Runs register it: Robolectric.setupContentProvider(MediaStoreStub.class, "media").
package com.galmera.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaStoreStub extends ContentProvider {
	private static final String[] TABLES = { "images", "video" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI("media", "external/" + TABLES[i] + "/media", 2 * i);
			MATCHER.addURI("media", "external/" + TABLES[i] + "/media/#", 2 * i + 1);
		}
	}

	private static final String COMMON = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ MediaStore.MediaColumns.DATA + " TEXT, " + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
			+ MediaStore.MediaColumns.TITLE + " TEXT, " + MediaStore.Images.Media.DESCRIPTION + " TEXT, "
			+ MediaStore.MediaColumns.MIME_TYPE + " TEXT, " + MediaStore.MediaColumns.SIZE + " INTEGER, "
			+ MediaStore.Images.Media.BUCKET_ID + " INTEGER, " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT";

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		_db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (" + COMMON + ", " + MediaStore.Images.Media.DATE_ADDED + " INTEGER, "
						+ MediaStore.Images.Media.DATE_TAKEN + " INTEGER, " + MediaStore.Images.Media.DATE_MODIFIED
						+ " INTEGER, " + MediaStore.Images.Media.ORIENTATION + " INTEGER, isprivate INTEGER)");
				db.execSQL("CREATE TABLE video (" + COMMON + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			return null;
		}
		return _db.query(TABLES[match / 2], projection, where(uri, match, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		ContentValues row = new ContentValues(values);
		File folder = new File(values.getAsString(MediaStore.MediaColumns.DATA)).getParentFile();
		row.put(MediaStore.Images.Media.BUCKET_ID, folder.getPath().toLowerCase().hashCode());
		row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
		// An unmatched uri gives -1 / 2 = 0 here and writes into images, whereas the phone's media
		// store rejects unknown uris.
		return ContentUris.withAppendedId(uri, _db.insert(TABLES[match / 2], null, row));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = MATCHER.match(uri);
		return _db.delete(TABLES[match / 2], where(uri, match, selection), selectionArgs);
	}

	/** An item uri (.../media/<id>) adds its id to the selection. */
	private static String where(Uri uri, int match, String selection) {
		if (match % 2 == 0) {
			return selection;
		}
		// For example, .../video/media/7 with selection "title=?" gives "_id=7" combined with
		// "title=?".
		return DatabaseUtils.concatenateWhere("_id=" + ContentUris.parseId(uri), selection);
	}

	@Override
	public String getType(Uri uri) {
		// Always null, whereas the phone's media store returns the MIME type of the table or row.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The phone's media store accepts updates; this stub throws on any update.
		throw new UnsupportedOperationException("the app updates no media rows");
	}
}
