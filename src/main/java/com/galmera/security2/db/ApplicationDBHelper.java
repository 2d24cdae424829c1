/*
 * Stores scanned app details in one SQLite table, appinfo, inside appinfo.db, opened once by init
 * and kept in the static _db that every other method uses, so init must run first. buildAppInfo
 * turns a SuperAppInfo into column values with the icon saved as PNG bytes, and buildAppInfoItem
 * reads a row back by fixed column positions, decoding the icon blob. Queries list all rows,
 * filter by a name substring or fetch one package, and resetAppInfo replaces the whole table with
 * a given list. The table is created only when the database is first made.
 */
package com.galmera.security2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

public class ApplicationDBHelper {
	
	/**
	 * Null until init runs; any query before then throws NullPointerException.
	 */
	private static SQLiteDatabase _db = null;
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "appinfo.db";
	
	private static final String APPINFO_TABLE = "appinfo";
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_TABLE_APPINFO);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	/**
	 * Later calls do nothing because the opened database is kept for the life of the process.
	 */
	public static void init(Context ctx) {
		if (_db == null) {
			DatabaseHelper	dbHelper = new DatabaseHelper(ctx);
			_db = dbHelper.getWritableDatabase();
		}
	}

	private static ContentValues buildAppInfo(SuperAppInfo appinfo) {
		ContentValues values = new ContentValues();
		values.put(PACKAGE_COLUMN, appinfo.packageName);
		values.put(NAME_COLUMN, appinfo.name);
		values.put(DATE_COLUMN, appinfo.date);
		values.put(LASTMODIFIED_COLUMN, appinfo.lastModified);
		values.put(SIZE_COLUMN, appinfo.size);
		values.put(READABLESIZE_COLUMN, appinfo.sizewithUnit);
		values.put(ICON_COLUMN, appinfo.getBytesFromBitmap());
		
		return values;
	}
	
	/**
	 * A null keyword means no filter, so all rows come back in the given order.
	 */
	public final static Cursor fetchAppInfoCursor(String sort){
		return fetchAppInfoCursor(null,sort);
	}
	
	/**
	 * Returns an empty list, not null, when there are no rows; the cursor is closed after the
	 * loop.
	 */
	public static List<SuperAppInfo> fetchAllAppInfo() {
		List<SuperAppInfo> listAppInfo = new LinkedList<SuperAppInfo>();
		Cursor c = fetchAppInfoCursor(null);
		if (c != null) {
			while (c.moveToNext()) {
				SuperAppInfo appInfo = buildAppInfoItem(c);
				listAppInfo.add(appInfo);
			}
			c.close();
			return  listAppInfo;
		}
		return listAppInfo;
	}
	
	/**
	 * An empty keyword gives an empty selection, which queries without a WHERE clause. Otherwise
	 * the keyword is wrapped in %, so "cam" becomes "%cam%" and matches any name containing it; %
	 * or _ inside the keyword also act as wildcards.
	 */
	public final static Cursor fetchAppInfoCursor(String keyword, String order){
		        String selection;
		        String[] selectionArgs;
		        if(StringUtil.isEmpty(keyword)){
		        	selection = "";
		        	selectionArgs = null;
		        }else{
		        	selection = NAME_COLUMN + " LIKE ?";
		        	selectionArgs = new String[]{"%" + keyword + "%"};
		        }
		        return _db.query(APPINFO_TABLE, null, selection, selectionArgs, null, null, order);
	}
	

	/**
	 * Returns the first matching row or null, and the cursor is closed in finally even after the
	 * return. String.valueOf turns a null package name into the text "null", which is then
	 * searched for.
	 */
	public final static SuperAppInfo fetchAppInfoByPackageName(String packageName){
		String selection = PACKAGE_COLUMN + " = ?";
		Cursor c = _db.query(APPINFO_TABLE, null, selection, new String[]{String.valueOf(packageName)}, null, null, null);
		if(c != null){ 
			try{
				if(c.moveToNext()){
					return buildAppInfoItem(c);
				}
			}finally {
				if (c != null)
					c.close();
			}
		}
		return null;
	}	     

	/**
	 * Positions assume the null projection returns every column in table order, with _id at 0, so
	 * the index constants must match the create statement.
	 */
	public final static SuperAppInfo buildAppInfoItem(Cursor c){
		SuperAppInfo item = new SuperAppInfo();
		item.packageName = c.getString(PACKAGE_COLUMN_INDEX);
		item.name = c.getString(NAME_COLUMN_INDEX);
		item.date = c.getString(DATE_COLUMN_INDEX);
		item.lastModified = c.getLong(LASTMODIFIED_COLUMN_INDEX);
		item.size = c.getLong(SIZE_COLUMN_INDEX);
		item.sizewithUnit = c.getString(READABLESIZE_COLUMN_INDEX);
		
		final byte[] data = c.getBlob(ICON_COLUMN_INDEX);
		item.bitmap = (data == null ? null : SuperAppInfo.getBitmap(new ByteArrayInputStream(data)));
		return item;
	}
	
	/**
	 * True only if exactly one row was deleted; package is not unique, so if a package has two
	 * rows both are deleted and the result is false.
	 */
	public final static boolean deleteAppInfo(String packageName){
		return 1 == _db.delete(APPINFO_TABLE, PACKAGE_COLUMN+"=?",new String[]{packageName});
	}
	

	private static final String ID = "_id";//索引
	
	private static final String PACKAGE_COLUMN = "package"; 
	/**
	 * Indexes 1 to 7 follow the column order of DATABASE_CREATE_TABLE_APPINFO, after _id at 0.
	 */
	private static final int PACKAGE_COLUMN_INDEX = 1;
	
	private static final String NAME_COLUMN = "name";
	private static final int NAME_COLUMN_INDEX = 2;

	private static final String DATE_COLUMN = "date";
	private static final int DATE_COLUMN_INDEX = 3;
	
	private static final String LASTMODIFIED_COLUMN = "last_modified";
	private static final int LASTMODIFIED_COLUMN_INDEX = 4;

	private static final String SIZE_COLUMN = "size";
	private static final int SIZE_COLUMN_INDEX = 5;
	
	private static final String READABLESIZE_COLUMN = "readable_size";
	private static final int READABLESIZE_COLUMN_INDEX = 6;

	private static final String ICON_COLUMN =  "icon";
	private static final int ICON_COLUMN_INDEX = 7;
	
	
 	/**
 	 * package has no unique constraint, so addAppInfo can store several rows for one package.
 	 */
 	private static final String DATABASE_CREATE_TABLE_APPINFO = "create table if not exists " + APPINFO_TABLE
					+ " ("
					+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ PACKAGE_COLUMN + " TEXT not null, "
					+ NAME_COLUMN + " TEXT,"
					+ DATE_COLUMN + " TEXT,"
					+ LASTMODIFIED_COLUMN + " INTEGER,"
					+ SIZE_COLUMN + " INTEGER,"
					+ READABLESIZE_COLUMN + " TEXT,"
					+ ICON_COLUMN + " BLOB"
               + ")";

    /**
     * The insert result is not checked.
     */
    public static final void addAppInfo(SuperAppInfo item){
		ContentValues values = buildAppInfo(item);
		_db.insert(APPINFO_TABLE, null, values);
	}

	private static void emptyAppInfo() {
		LoggerFactory.logger.error(ApplicationDBHelper.class, "emptyAppInfo");
		_db.delete(APPINFO_TABLE, null, null);
	}
	
	/**
	 * The table is emptied before the list is read, so a null list throws after the delete; items
	 * are then inserted one at a time.
	 */
	public static void resetAppInfo(List<SuperAppInfo> listAppInfo){
		emptyAppInfo();
		LoggerFactory.logger.error(ApplicationDBHelper.class, "resetAppInfo,size="+listAppInfo.size());
		for(SuperAppInfo item: listAppInfo){
			addAppInfo(item);
		}
	}
	
}
