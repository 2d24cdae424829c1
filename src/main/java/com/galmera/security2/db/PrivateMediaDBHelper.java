/*
 * Stores and reads four SQLite tables (private media, private video, SMS threads and SMS messages)
 * through one static database handle that init opens. Each table has a pair of converters: one
 * turns an item into ContentValues for insert or update, and the other reads a cursor row back
 * into an item by fixed column position. The count, add, update, delete and fetch-by-id methods
 * wrap these converters around calls on _db and close any cursor they open. The fetch...Cursor
 * methods instead hand their open cursor to the caller. init must run before any other method,
 * since all of them use _db without a null check.
 */
package com.galmera.security2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmera.security2.strongbox.photo.data.PrivateMediaItem;
import com.galmera.security2.strongbox.sms.data.SmsMessageItem;
import com.galmera.security2.strongbox.sms.data.SmsThreadItem;
import com.galmera.security2.strongbox.video.data.PrivateVideoItem;
import com.galmera.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PrivateMediaDBHelper {

	/**
	 * Shared by every method; it is set once by init and never closed or reset in this class.
	 */
	private static SQLiteDatabase _db = null;
	private static final String DATABASE_NAME = "private_media.db";
	/**
	 * When an existing database file holds a lower version, SQLiteOpenHelper runs onUpgrade on
	 * open. A higher number here is what makes that happen.
	 */
	private static final int DATABASE_VERSION = 3;
	
    private static final String PRIVATE_MEDIA_TABLE = "private_media";
    private static final String PRIVATE_VIDEO_TABLE = "private_video";
    private static final String SMS_THREAD_TABLE = "sms_thread";
    private static final String SMS_MESSAGE_TABLE = "sms_message";
    
    // Private Media Table Columns names
    private static final String PRIVATE_MEDIA_ID_COLUMN = "_id";
    private static final String PRIVATE_MEDIA_TITLE_COLUMN = "title";
    private static final String PRIVATE_MEDIA_DISPLAY_NAME_COLUMN = "display_name";
    private static final String PRIVATE_MEDIA_DESCRIPTION_COLUMN = "description";
    private static final String PRIVATE_MEDIA_DATE_ADDED_COLUMN = "date_added";
    private static final String PRIVATE_MEDIA_DATE_TAKEN_COLUMN = "date_taken";
    private static final String PRIVATE_MEDIA_DATE_MODIFIED_COLUMN = "date_modified";
    private static final String PRIVATE_MEDIA_MIME_TYPE_COLUMN = "mime_type";
    private static final String PRIVATE_MEDIA_ORIENTATION_COLUMN = "orientation";
    private static final String PRIVATE_MEDIA_SIZE_COLUMN = "size";
    private static final String PRIVATE_MEDIA_DATA_COLUMN = "data";
    private static final String PRIVATE_MEDIA_IS_PRIVATE_COLUMN = "is_private";
    private static final String PRIVATE_MEDIA_PATH_COLUMN = "path";
    
    // Private Video Table Columns names
    private static final String PRIVATE_VIDEO_ID_COLUMN = "_id";
    private static final String PRIVATE_VIDEO_TITLE_COLUMN = "title";
    private static final String PRIVATE_VIDEO_DISPLAY_NAME_COLUMN = "display_name";
    private static final String PRIVATE_VIDEO_DESCRIPTION_COLUMN = "description";
    private static final String PRIVATE_VIDEO_MIME_TYPE_COLUMN = "mime_type";
    private static final String PRIVATE_VIDEO_SIZE_COLUMN = "size";
    private static final String PRIVATE_VIDEO_DATA_COLUMN = "data";
    private static final String PRIVATE_VIDEO_PATH_COLUMN = "path";
    private static final String PRIVATE_VIDEO_THUMBNAILS_COLUMN = "thumbnails";
    
    // SMS Thread Table Columns names
    private static final String SMS_THREAD_ID_COLUMN = "_id";
    private static final String SMS_THREAD_DATE_COLUMN = "date";
    private static final String SMS_THREAD_MESSAGE_COUNT_COLUMN = "message_count";
    private static final String SMS_THREAD_ADDRESS_COLUMN = "address";
    private static final String SMS_THREAD_SNIPPET_COLUMN = "snippet";

    // SMS Message Table Columns names
    private static final String SMS_MESSAGE_ID_COLUMN = "_id";
    private static final String SMS_MESSAGE_THREADID_COLUMN = "thread_id";
    private static final String SMS_MESSAGE_ADDRESS_COLUMN = "address";
    private static final String SMS_MESSAGE_DATE_COLUMN = "date";
    private static final String SMS_MESSAGE_TYPE_COLUMN = "type";
    private static final String SMS_MESSAGE_BODY_COLUMN = "body";
    private static final String SMS_MESSAGE_READ_COLUMN = "read";

    /**
     * These positions must match the column order of the matching create statement. Every query
     * here passes a null projection, so cursors carry all table columns in declaration order.
     * Adding or reordering a column means changing both the statement and these indexes.
     */
    private static final int PRIVATE_MEDIA_ID_COLUMN_INDEX = 0;
    private static final int PRIVATE_MEDIA_TITLE_COLUMN_INDEX = 1;
    private static final int PRIVATE_MEDIA_DISPLAY_NAME_COLUMN_INDEX = 2;
    private static final int PRIVATE_MEDIA_DESCRIPTION_COLUMN_INDEX = 3;
    private static final int PRIVATE_MEDIA_DATE_ADDED_COLUMN_INDEX = 4;
    private static final int PRIVATE_MEDIA_DATE_TAKEN_COLUMN_INDEX = 5;
    private static final int PRIVATE_MEDIA_DATE_MODIFIED_COLUMN_INDEX = 6;
    private static final int PRIVATE_MEDIA_MIME_TYPE_COLUMN_INDEX = 7;
    private static final int PRIVATE_MEDIA_ORIENTATION_COLUMN_INDEX = 8;
    private static final int PRIVATE_MEDIA_SIZE_COLUMN_INDEX = 9;
    private static final int PRIVATE_MEDIA_DATA_COLUMN_INDEX = 10;
    private static final int PRIVATE_MEDIA_IS_PRIVATE_COLUMN_INDEX = 11;
    private static final int PRIVATE_MEDIA_PATH_COLUMN_INDEX = 12;

    private static final int PRIVATE_VIDEO_ID_COLUMN_INDEX = 0;
    private static final int PRIVATE_VIDEO_TITLE_COLUMN_INDEX = 1;
    private static final int PRIVATE_VIDEO_DISPLAY_NAME_COLUMN_INDEX = 2;
    private static final int PRIVATE_VIDEO_DESCRIPTION_COLUMN_INDEX = 3;
    private static final int PRIVATE_VIDEO_MIME_TYPE_COLUMN_INDEX = 4;
    private static final int PRIVATE_VIDEO_SIZE_COLUMN_INDEX = 5;
    private static final int PRIVATE_VIDEO_DATA_COLUMN_INDEX = 6;
    private static final int PRIVATE_VIDEO_PATH_COLUMN_INDEX = 7;
    private static final int PRIVATE_VIDEO_THUMBNAILS_COLUMN_INDEX = 8;

    private static final int SMS_THREAD_ID_COLUMN_INDEX = 0;
    private static final int SMS_THREAD_DATE_COLUMN_INDEX = 1;
    private static final int SMS_THREAD_MESSAGE_COUNT_COLUMN_INDEX = 2;
    private static final int SMS_THREAD_ADDRESS_COLUMN_INDEX = 3;
    private static final int SMS_THREAD_SNIPPET_COLUMN_INDEX = 4;
    
    private static final int SMS_MESSAGE_ID_COLUMN_INDEX = 0;
    private static final int SMS_MESSAGE_THREADID_COLUMN_INDEX = 1;
    private static final int SMS_MESSAGE_ADDRESS_COLUMN_INDEX = 2;
    private static final int SMS_MESSAGE_DATE_COLUMN_INDEX = 3;
    private static final int SMS_MESSAGE_TYPE_COLUMN_INDEX = 4;
    private static final int SMS_MESSAGE_BODY_COLUMN_INDEX = 5;
    private static final int SMS_MESSAGE_READ_COLUMN_INDEX = 6;
    
    /**
     * "if not exists" lets the same statement run again against an existing table without error or
     * data loss; onUpgrade relies on this for the other three tables.
     */
    private static final String DATABASE_CREATE_TABLE_PRIVATE_MEDIA = 
    		"create table if not exists " + PRIVATE_MEDIA_TABLE + " (" +
    		PRIVATE_MEDIA_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    		PRIVATE_MEDIA_TITLE_COLUMN + " TEXT," +
    		PRIVATE_MEDIA_DISPLAY_NAME_COLUMN + " TEXT," +
    		PRIVATE_MEDIA_DESCRIPTION_COLUMN + " TEXT," +
    		PRIVATE_MEDIA_DATE_ADDED_COLUMN + " INTEGER," +
    		PRIVATE_MEDIA_DATE_TAKEN_COLUMN + " INTEGER," +
    		PRIVATE_MEDIA_DATE_MODIFIED_COLUMN + " INTEGER," +
    		PRIVATE_MEDIA_MIME_TYPE_COLUMN + " TEXT," +
    		PRIVATE_MEDIA_ORIENTATION_COLUMN + " INTEGER," +
    		PRIVATE_MEDIA_SIZE_COLUMN + " INTEGER," +
    		PRIVATE_MEDIA_DATA_COLUMN + " TEXT," +
    		PRIVATE_MEDIA_IS_PRIVATE_COLUMN + " INTEGER," +
    		PRIVATE_MEDIA_PATH_COLUMN + " TEXT)";
    
    private static final String DATABASE_CREATE_TABLE_PRIVATE_VIDEO = 
    		"create table if not exists " + PRIVATE_VIDEO_TABLE + " (" +
    		PRIVATE_VIDEO_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    		PRIVATE_VIDEO_TITLE_COLUMN + " TEXT," +
    		PRIVATE_VIDEO_DISPLAY_NAME_COLUMN + " TEXT," +
    		PRIVATE_VIDEO_DESCRIPTION_COLUMN + " TEXT," +
    		PRIVATE_VIDEO_MIME_TYPE_COLUMN + " TEXT," +
    		PRIVATE_VIDEO_SIZE_COLUMN + " INTEGER," +
    		PRIVATE_VIDEO_DATA_COLUMN + " TEXT," +
    		PRIVATE_VIDEO_PATH_COLUMN + " TEXT," +
    		PRIVATE_VIDEO_THUMBNAILS_COLUMN + " BLOB)";
    
    /**
     * The date and message_count defaults apply only to rows inserted without those values;
     * buildSmsThreadItem always supplies both.
     */
    private static final String DATABASE_CREATE_TABLE_SMS_THREAD = 
    		"create table if not exists " + SMS_THREAD_TABLE + " (" +
    		SMS_THREAD_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    		SMS_THREAD_DATE_COLUMN + "  INTEGER DEFAULT 0," +
    		SMS_THREAD_MESSAGE_COUNT_COLUMN + " INTEGER DEFAULT 0," +
    		SMS_THREAD_ADDRESS_COLUMN + " TEXT," +
    		SMS_THREAD_SNIPPET_COLUMN + " TEXT)";

    private static final String DATABASE_CREATE_TABLE_SMS_MESSAGE = 
    		"create table if not exists " + SMS_MESSAGE_TABLE + " (" +
    		SMS_MESSAGE_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    		SMS_MESSAGE_THREADID_COLUMN + "  INTEGER," +
    		SMS_MESSAGE_ADDRESS_COLUMN + " TEXT," +
    		SMS_MESSAGE_DATE_COLUMN + " INTEGER DEFAULT 0," +
    		SMS_MESSAGE_TYPE_COLUMN + " INTEGER DEFAULT 0," +
    		SMS_MESSAGE_BODY_COLUMN + " TEXT," +
    		SMS_MESSAGE_READ_COLUMN + " INTEGER DEFAULT 0)";

    /**
     * Opens or creates the private_media.db file and decides between onCreate and onUpgrade by
     * comparing the stored version with DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the file has no schema yet, and creates all four tables in one pass.
         */
        @Override
		public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE_TABLE_PRIVATE_MEDIA);
            db.execSQL(DATABASE_CREATE_TABLE_PRIVATE_VIDEO);
            db.execSQL(DATABASE_CREATE_TABLE_SMS_THREAD);
            db.execSQL(DATABASE_CREATE_TABLE_SMS_MESSAGE);
        }
        
        /**
         * Runs the create statements for video and both SMS tables only. Tables that already exist
         * keep their rows because of "if not exists", and private_media is left as it is.
         */
        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	db.execSQL(DATABASE_CREATE_TABLE_PRIVATE_VIDEO);
            db.execSQL(DATABASE_CREATE_TABLE_SMS_THREAD);
            db.execSQL(DATABASE_CREATE_TABLE_SMS_MESSAGE);
        }
    }
	
	// init db
	public static void init(Context ctx) {
		// Only the first call opens the database; later calls, even with another Context, keep the
		// existing handle. getWritableDatabase may throw if the file cannot be opened, leaving _db
		// null.
		if (_db == null) {
			DatabaseHelper helper = new DatabaseHelper(ctx);
			_db = helper.getWritableDatabase();
		}
	}
	
	/**
	 * _id is left out, so an insert gets an autoincremented id and an update never changes a row's
	 * id.
	 */
	public static ContentValues buildPrivateMediaItem(PrivateMediaItem privateMediaItem) {
		ContentValues args = new ContentValues();
		args.put(PRIVATE_MEDIA_TITLE_COLUMN, privateMediaItem.title);
		args.put(PRIVATE_MEDIA_DISPLAY_NAME_COLUMN, privateMediaItem.displayName);
		args.put(PRIVATE_MEDIA_DESCRIPTION_COLUMN, privateMediaItem.description);
		args.put(PRIVATE_MEDIA_DATE_ADDED_COLUMN, privateMediaItem.dateAdded);
		args.put(PRIVATE_MEDIA_DATE_TAKEN_COLUMN, privateMediaItem.dateTaken);
		args.put(PRIVATE_MEDIA_DATE_MODIFIED_COLUMN, privateMediaItem.dateModified);
		args.put(PRIVATE_MEDIA_MIME_TYPE_COLUMN, privateMediaItem.mimeType);
		args.put(PRIVATE_MEDIA_ORIENTATION_COLUMN, privateMediaItem.orientation);
		args.put(PRIVATE_MEDIA_SIZE_COLUMN, privateMediaItem.size);
		args.put(PRIVATE_MEDIA_DATA_COLUMN, privateMediaItem.data);
		args.put(PRIVATE_MEDIA_IS_PRIVATE_COLUMN, privateMediaItem.isPrivate);
		args.put(PRIVATE_MEDIA_PATH_COLUMN, privateMediaItem.path);
		return args;
	}
	
    /**
     * Reads by position, so the cursor must come from a full-table query on private_media
     * positioned on a valid row.
     */
    public static final PrivateMediaItem buildPrivateMediaItem(Cursor c) {
    	PrivateMediaItem privateMediaItem = new PrivateMediaItem();
    	privateMediaItem.id = c.getLong(PRIVATE_MEDIA_ID_COLUMN_INDEX);
    	privateMediaItem.title = c.getString(PRIVATE_MEDIA_TITLE_COLUMN_INDEX);
    	privateMediaItem.displayName = c.getString(PRIVATE_MEDIA_DISPLAY_NAME_COLUMN_INDEX);
    	privateMediaItem.description = c.getString(PRIVATE_MEDIA_DESCRIPTION_COLUMN_INDEX);
    	privateMediaItem.dateAdded = c.getLong(PRIVATE_MEDIA_DATE_ADDED_COLUMN_INDEX);
    	privateMediaItem.dateTaken = c.getLong(PRIVATE_MEDIA_DATE_TAKEN_COLUMN_INDEX);
    	privateMediaItem.dateModified = c.getLong(PRIVATE_MEDIA_DATE_MODIFIED_COLUMN_INDEX);
    	privateMediaItem.mimeType = c.getString(PRIVATE_MEDIA_MIME_TYPE_COLUMN_INDEX);
    	privateMediaItem.orientation = c.getInt(PRIVATE_MEDIA_ORIENTATION_COLUMN_INDEX);
    	privateMediaItem.size = c.getLong(PRIVATE_MEDIA_SIZE_COLUMN_INDEX);
    	privateMediaItem.data = c.getString(PRIVATE_MEDIA_DATA_COLUMN_INDEX);
    	privateMediaItem.isPrivate = c.getInt(PRIVATE_MEDIA_IS_PRIVATE_COLUMN_INDEX);
    	privateMediaItem.path = c.getString(PRIVATE_MEDIA_PATH_COLUMN_INDEX);
        return privateMediaItem;
    }
	
	/**
	 * The caller owns the returned cursor and must close it. No order is requested, so the row
	 * order is whatever SQLite returns.
	 */
	public final static Cursor fetchPrivateMediaItemCursor() {
		return _db.query(PRIVATE_MEDIA_TABLE, null, null, null, null, null, null);
	}
	
	/**
	 * Counts by running a full-table query and reading getCount, then closes the cursor. A null
	 * cursor is counted as 0.
	 */
	public final static int getPrivateMediaItemSize() {
		int size = 0;
		Cursor c = _db.query(PRIVATE_MEDIA_TABLE, null, null, null, null, null, null);
		try {
			if(c != null) {
				size = c.getCount();
			} else {
				size = 0;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return size;	
	}
	
	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public final static long addPrivateMediaItem(PrivateMediaItem privateMediaItem) {				
		ContentValues args = buildPrivateMediaItem(privateMediaItem);
		return _db.insert(PRIVATE_MEDIA_TABLE, null, args);
	}
	
	/**
	 * Rows are matched on the data column, not on _id, so every row whose data equals the item's
	 * data gets all of the item's values. Returns true when at least one row changed.
	 */
	public final static boolean updatePrivateMediaItem(PrivateMediaItem privateMediaItem) {
		ContentValues args = buildPrivateMediaItem(privateMediaItem);
		return _db.update(PRIVATE_MEDIA_TABLE, args, PRIVATE_MEDIA_DATA_COLUMN + "=?", new String[]{privateMediaItem.data}) > 0;
	}

	public static boolean deletePrivateMediaItemById(long id) {
		// The id is turned into a string for the bound argument. The result is true when one or
		// more rows were removed.
		return _db.delete(PRIVATE_MEDIA_TABLE, PRIVATE_MEDIA_ID_COLUMN + "=?", new String[]{id + ""}) != 0;
	}

	/**
	 * Returns null when no row has this id. At most one row can match because _id is the primary
	 * key.
	 */
	public static PrivateMediaItem fetchPrivateMediaItemById(long id) {
		PrivateMediaItem privateMediaItem = null;
		Cursor c = _db.query(PRIVATE_MEDIA_TABLE, null, PRIVATE_MEDIA_ID_COLUMN + "=?", new String[]{id + ""}, null, null, null);
		try {
			if (c != null && c.moveToNext()) {
				privateMediaItem = buildPrivateMediaItem(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return privateMediaItem;
	}
	
	/**
	 * Groups the data string of each listed image under the key StringUtil.getDirByPath gives for
	 * it. Lists keep the order of listId, and a repeated id adds its string twice. For example,
	 * with ids 4, 7, 9 where 4 and 9 give key K, the map holds K -> [data4, data9] and a separate
	 * list for 7.
	 */
	public static HashMap<String, List<String>> getEncryptImageHashMap(List<Long> listId){
		HashMap<String, List<String>> map = new HashMap<String, List<String>>();
		
		for(long id : listId){
			PrivateMediaItem item = fetchPrivateMediaItemById(id);
			String orgPath  = item.data;
			String path =  StringUtil.getDirByPath(orgPath);
			List<String> pathList = map.get(path);
			if(pathList == null)
				pathList = new LinkedList<String>();
			pathList.add(orgPath);
			// Putting the list back on every pass is what stores a newly created list. For an
			// existing list, the put just replaces the entry with the same object.
			map.put(path, pathList);
		}
		return map;
	}
	
	/**
	 * Does the same grouping as getEncryptImageHashMap, but reads each id from the private_video
	 * table.
	 */
	public static HashMap<String, List<String>> getEncryptVideoHashMap(List<Long> listId){
		HashMap<String, List<String>> map = new HashMap<String, List<String>>();
		
		for(long id : listId){
			PrivateVideoItem item = fetchPrivateVideoItemById(id);
			String orgPath  = item.data;
			String path =  StringUtil.getDirByPath(orgPath);
			List<String> pathList = map.get(path);
			if(pathList == null)
				pathList = new LinkedList<String>();
			pathList.add(orgPath);
			map.put(path, pathList);
		}
		return map;
	}

	/**
	 * thumbnails is a byte array stored as the BLOB column; _id is left out for the same reason as
	 * in the media converter.
	 */
	public static ContentValues buildPrivateVideoItem(PrivateVideoItem privateVideoItem) {
		ContentValues args = new ContentValues();
		args.put(PRIVATE_VIDEO_TITLE_COLUMN, privateVideoItem.title);
		args.put(PRIVATE_VIDEO_DISPLAY_NAME_COLUMN, privateVideoItem.displayName);
		args.put(PRIVATE_VIDEO_DESCRIPTION_COLUMN, privateVideoItem.description);
		args.put(PRIVATE_VIDEO_MIME_TYPE_COLUMN, privateVideoItem.mimeType);
		args.put(PRIVATE_VIDEO_SIZE_COLUMN, privateVideoItem.size);
		args.put(PRIVATE_VIDEO_DATA_COLUMN, privateVideoItem.data);
		args.put(PRIVATE_VIDEO_PATH_COLUMN, privateVideoItem.path);
		args.put(PRIVATE_VIDEO_THUMBNAILS_COLUMN, privateVideoItem.thumbnails);
		return args;
	}
	
    /**
     * Reads by position like buildPrivateMediaItem, so the cursor must come from a full query on
     * private_video.
     */
    public static final PrivateVideoItem buildPrivateVideoItem(Cursor c) {
    	PrivateVideoItem privateVideoItem = new PrivateVideoItem();
    	privateVideoItem.id = c.getLong(PRIVATE_VIDEO_ID_COLUMN_INDEX);
    	privateVideoItem.title = c.getString(PRIVATE_VIDEO_TITLE_COLUMN_INDEX);
    	privateVideoItem.displayName = c.getString(PRIVATE_VIDEO_DISPLAY_NAME_COLUMN_INDEX);
    	privateVideoItem.description = c.getString(PRIVATE_VIDEO_DESCRIPTION_COLUMN_INDEX);
    	privateVideoItem.mimeType = c.getString(PRIVATE_VIDEO_MIME_TYPE_COLUMN_INDEX);
    	privateVideoItem.size = c.getLong(PRIVATE_VIDEO_SIZE_COLUMN_INDEX);
    	privateVideoItem.data = c.getString(PRIVATE_VIDEO_DATA_COLUMN_INDEX);
    	privateVideoItem.path = c.getString(PRIVATE_VIDEO_PATH_COLUMN_INDEX);
    	privateVideoItem.thumbnails = c.getBlob(PRIVATE_VIDEO_THUMBNAILS_COLUMN_INDEX);
        return privateVideoItem;
    }
	
	/**
	 * The caller owns and must close this cursor.
	 */
	public final static Cursor fetchPrivateVideoItemCursor() {
		return _db.query(PRIVATE_VIDEO_TABLE, null, null, null, null, null, null);
	}
	
	/**
	 * Counts the whole private_video table the same way getPrivateMediaItemSize counts
	 * private_media.
	 */
	public final static int getPrivateVideoItemSize() {
		int size = 0;
		Cursor c = _db.query(PRIVATE_VIDEO_TABLE, null, null, null, null, null, null);
		try {
			if(c != null) {
				size = c.getCount();
			} else {
				size = 0;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return size;	
	}
	
	/**
	 * Returns the new row id, or -1 on failure.
	 */
	public final static long addPrivateVideoItem(PrivateVideoItem privateVideoItem) {				
		ContentValues args = buildPrivateVideoItem(privateVideoItem);
		return _db.insert(PRIVATE_VIDEO_TABLE, null, args);
	}
	
	/**
	 * As with media, the match is on the data column, so every video row sharing that data string
	 * is overwritten.
	 */
	public final static boolean updatePrivateVideoItem(PrivateVideoItem privateVideoItem) {
		ContentValues args = buildPrivateVideoItem(privateVideoItem);
		return _db.update(PRIVATE_VIDEO_TABLE, args, PRIVATE_VIDEO_DATA_COLUMN + "=?", new String[]{privateVideoItem.data}) > 0;
	}

	/**
	 * True when at least one row with this _id was deleted.
	 */
	public static boolean deletePrivateVideoItemById(long id) {
		return _db.delete(PRIVATE_VIDEO_TABLE, PRIVATE_VIDEO_ID_COLUMN + "=?", new String[]{id + ""}) != 0;
	}

	/**
	 * Returns null when no video row has this id.
	 */
	public static PrivateVideoItem fetchPrivateVideoItemById(long id) {
		PrivateVideoItem privateVideoItem = null;
		Cursor c = _db.query(PRIVATE_VIDEO_TABLE, null, PRIVATE_VIDEO_ID_COLUMN + "=?", new String[]{id + ""}, null, null, null);
		try {
			if (c != null && c.moveToNext()) {
				privateVideoItem = buildPrivateVideoItem(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return privateVideoItem;
	}

	/**
	 * _id is not put, so updateSmsThreadItem has to pass it in its where clause to find the row.
	 */
	public static ContentValues buildSmsThreadItem(SmsThreadItem smsThreadItem) {
		ContentValues args = new ContentValues();
		args.put(SMS_THREAD_DATE_COLUMN, smsThreadItem.date);
		args.put(SMS_THREAD_MESSAGE_COUNT_COLUMN, smsThreadItem.messageCount);
		args.put(SMS_THREAD_ADDRESS_COLUMN, smsThreadItem.address);
		args.put(SMS_THREAD_SNIPPET_COLUMN, smsThreadItem.snippet);
		return args;
	}
	
    /**
     * The cursor must be a full-column row from sms_thread, such as the ones the thread queries
     * here return.
     */
    public static final SmsThreadItem buildSmsThreadItem(Cursor c) {
    	SmsThreadItem smsThreadItem = new SmsThreadItem();
    	smsThreadItem.id = c.getLong(SMS_THREAD_ID_COLUMN_INDEX);
    	smsThreadItem.date = c.getLong(SMS_THREAD_DATE_COLUMN_INDEX);
    	smsThreadItem.messageCount = c.getInt(SMS_THREAD_MESSAGE_COUNT_COLUMN_INDEX);
    	smsThreadItem.address = c.getString(SMS_THREAD_ADDRESS_COLUMN_INDEX);
    	smsThreadItem.snippet = c.getString(SMS_THREAD_SNIPPET_COLUMN_INDEX);
        return smsThreadItem;
    }
	
	/**
	 * The caller owns and must close this cursor.
	 */
	public final static Cursor fetchSmsThreadItemCursor() {
		return _db.query(SMS_THREAD_TABLE, null, null, null, null, null, null);
	}
	
	/**
	 * Counts every thread row with a full query, and returns 0 for a null cursor.
	 */
	public final static int getSmsThreadItemSize() {
		int size = 0;
		Cursor c = _db.query(SMS_THREAD_TABLE, null, null, null, null, null, null);
		try {
			if(c != null) {
				size = c.getCount();
			} else {
				size = 0;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return size;	
	}

	/**
	 * Returns the number of rows changed as a long: 0 when no thread has this id, otherwise 1,
	 * because _id is unique.
	 */
	public final static long updateSmsThreadItem(SmsThreadItem smsThreadItem) {				
		ContentValues args = buildSmsThreadItem(smsThreadItem);
		return _db.update(SMS_THREAD_TABLE, args, SMS_THREAD_ID_COLUMN + "=?", new String[]{smsThreadItem.id + ""});
	}

	/**
	 * Returns the new thread id, or -1 on failure. This is the value later stored as thread_id in
	 * message rows.
	 */
	public final static long addSmsThreadItem(SmsThreadItem smsThreadItem) {				
		ContentValues args = buildSmsThreadItem(smsThreadItem);
		return _db.insert(SMS_THREAD_TABLE, null, args);
	}

	/**
	 * Removes only the thread row. Messages with this thread_id stay until
	 * deleteSmsMessageItemByTid is called.
	 */
	public static boolean deleteSmsThreadItemById(long id) {
		return _db.delete(SMS_THREAD_TABLE, SMS_THREAD_ID_COLUMN + "=?", new String[]{id + ""}) != 0;
	}

	/**
	 * Returns null when no thread has this id.
	 */
	public static SmsThreadItem fetchSmsThreadItemById(long id) {
		SmsThreadItem smsThreadItem = null;
		Cursor c = _db.query(SMS_THREAD_TABLE, null, SMS_THREAD_ID_COLUMN + "=?", new String[]{id + ""}, null, null, null);
		try {
			if (c != null && c.moveToNext()) {
				smsThreadItem = buildSmsThreadItem(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return smsThreadItem;
	}

	/**
	 * Matches the address string exactly and returns the id of the first matching row, or -1 when
	 * none matches. The return inside try still closes the cursor through finally.
	 */
	public static long getSmsThreadItemIdByAddress(String address) {
		Cursor c = _db.query(SMS_THREAD_TABLE, null, SMS_THREAD_ADDRESS_COLUMN + "=?", new String[]{address}, null, null, null);
		try {
			if (c != null && c.moveToNext()) {
				return buildSmsThreadItem(c).id;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return -1;
	}
			
	/**
	 * _id is left out so SQLite assigns it; threadId links the message to a row in sms_thread.
	 */
	public static ContentValues buildSmsMessageItem(SmsMessageItem smsMessageItem) {
		ContentValues args = new ContentValues();
		args.put(SMS_MESSAGE_THREADID_COLUMN, smsMessageItem.threadId);
		args.put(SMS_MESSAGE_ADDRESS_COLUMN, smsMessageItem.address);
		args.put(SMS_MESSAGE_DATE_COLUMN, smsMessageItem.date);
		args.put(SMS_MESSAGE_TYPE_COLUMN, smsMessageItem.type);
		args.put(SMS_MESSAGE_BODY_COLUMN, smsMessageItem.body);
		args.put(SMS_MESSAGE_READ_COLUMN, smsMessageItem.read);
		return args;
	}
	
	/**
	 * Reads by position, so the cursor must be a full-column row from sms_message.
	 */
	public static final SmsMessageItem buildSmsMessageItem(Cursor c) {
		SmsMessageItem smsMessageItem = new SmsMessageItem();
		smsMessageItem.id = c.getLong(SMS_MESSAGE_ID_COLUMN_INDEX);
		smsMessageItem.threadId = c.getLong(SMS_MESSAGE_THREADID_COLUMN_INDEX);
		smsMessageItem.address = c.getString(SMS_MESSAGE_ADDRESS_COLUMN_INDEX);
		smsMessageItem.date = c.getLong(SMS_MESSAGE_DATE_COLUMN_INDEX);
		smsMessageItem.type= c.getInt(SMS_MESSAGE_TYPE_COLUMN_INDEX);
		smsMessageItem.body = c.getString(SMS_MESSAGE_BODY_COLUMN_INDEX);
		smsMessageItem.read = c.getInt(SMS_MESSAGE_READ_COLUMN_INDEX);
		return smsMessageItem;
	}

	/**
	 * The id here is the thread id, not a message id. All messages of that thread are returned,
	 * and the caller must close the cursor.
	 */
	public final static Cursor fetchSmsMessageItemCursorById(long threadId) {
		return _db.query(SMS_MESSAGE_TABLE, null, SMS_MESSAGE_THREADID_COLUMN + "=?", new String[]{threadId + ""}, null, null, null);
	}
	
	/**
	 * Counts the messages whose thread_id equals threadId, and returns 0 for a null cursor.
	 */
	public final static int getSmsMessageItemSizeById(long threadId) {
		int size = 0;
		Cursor c = _db.query(SMS_MESSAGE_TABLE, null, SMS_MESSAGE_THREADID_COLUMN + "=?", new String[]{threadId + ""}, null, null, null);
		try {
			if(c != null) {
				size = c.getCount();
			} else {
				size = 0;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return size;	
	}
	
	/**
	 * Returns the new message id, or -1 on failure.
	 */
	public final static long addSmsMessageItem(SmsMessageItem smsMessageItem) {				
		ContentValues args = buildSmsMessageItem(smsMessageItem);
		return _db.insert(SMS_MESSAGE_TABLE, null, args);
	}
	
	/**
	 * Deletes every message of the thread in one call. Returns true if any row was removed, and
	 * false when the thread had none.
	 */
	public static boolean deleteSmsMessageItemByTid(long tid) {
		return _db.delete(SMS_MESSAGE_TABLE, SMS_MESSAGE_THREADID_COLUMN + "=?", new String[]{tid + ""}) != 0;
	}
	
	/**
	 * The lookup uses the message's own _id and returns null when nothing matches.
	 */
	public static SmsMessageItem fetchSmsMessageItemById(long id) {
		SmsMessageItem smsMessageItem = null;
		Cursor c = _db.query(SMS_MESSAGE_TABLE, null, SMS_MESSAGE_ID_COLUMN + "=?", new String[]{id + ""}, null, null, null);
		try {
			if (c != null && c.moveToNext()) {
				smsMessageItem = buildSmsMessageItem(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return smsMessageItem;
	}
	
	/**
	 * Matches on date alone, so any stored message with the same date counts, whatever its thread,
	 * address or body. For example, after storing a message with date 1000, a call with 1000
	 * returns true and a call with 1001 returns false.
	 */
	public static boolean isSmsMessageItemExist(long date){
		boolean res = false;
		Cursor c = _db.query(SMS_MESSAGE_TABLE, null, SMS_MESSAGE_DATE_COLUMN + "=?", new String[]{date + ""}, null, null, null);
		try {
			if (c != null && c.moveToNext()) {
				res = true;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return res;
	}
}
