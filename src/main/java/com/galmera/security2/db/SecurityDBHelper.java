/*
 * Static access layer over one shared SQLite database. init opens it once through the nested
 * SQLiteOpenHelper, and the table methods then read or write the virus, white_list and trust_apps
 * tables through the static _db handle. buildVirusValues and buildVirusItem convert between
 * VirusItem and table rows, while white-list and trust entries are plain package-name strings.
 * init must run before any table method, since they use _db without checking it. Cursors from the
 * fetch...Cursor methods stay open and must be closed by the caller, whereas the existence checks
 * and fetchTrustAppsWithoutDefault close their own.
 */
package com.galmera.security2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galmera.rpc.security.model.VirusItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SecurityDBHelper
{

	private static final String		DATABASE_NAME		= "security.db";

	private static final int		DATABASE_VERSION	= 3;

	private static final String		TAG					= "SecurityDBHelper";

	/**
	 * Null until init runs; no method here closes or resets it.
	 */
	private static SQLiteDatabase	_db					= null;

	public static void init(Context ctx)
	{
		// Only the first call opens the database; later calls, even with another Context, keep the
		// existing handle.
		if (_db == null)
		{

			// getWritableDatabase runs onCreate for a new file, or onUpgrade when the stored
			// version is below DATABASE_VERSION, before returning.
			_db = (new DatabaseHelper(ctx)).getWritableDatabase();

		}
	}

	public static final long addVirus(VirusItem item)
	{
		ContentValues values = buildVirusValues(item);
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return _db.insert(SecurityDBConstants.VIRUS_TABLE, null, values);
	}

	public static final Cursor fetchVirusItemCursor()
	{

		// Selects every row and column of the table.
		return _db
			.query(SecurityDBConstants.VIRUS_TABLE, null, null, null, null, null, null);
	}

	public static final boolean clearAllVirusItem()
	{
		// With a null where clause, delete removes every row and returns how many there were, so
		// an empty table gives false.
		return (1 <= _db.delete(SecurityDBConstants.VIRUS_TABLE, null, null));

	}

	public static final ContentValues buildVirusValues(VirusItem item)
	{
		ContentValues values = new ContentValues();
		values.put(SecurityDBConstants.VIRUS_TABLE_PACKAGENAME_FIELD, item.getPackageName());
		values.put(SecurityDBConstants.VIRUS_TABLE_DESC_FIELD, item.getDesc());
		// getAddTime must not be null; the time is stored as epoch milliseconds.
		values.put(SecurityDBConstants.VIRUS_TABLE_ADDTIME_FIELD, item.getAddTime().getTime());
		return values;
	}

	public static final VirusItem buildVirusItem(Cursor c)
	{

		// Reads the row at the cursor's current position, so the caller must have moved the cursor
		// onto a row first.
		String pname = c.getString(c.getColumnIndex(SecurityDBConstants.VIRUS_TABLE_PACKAGENAME_FIELD));
		String desc = c.getString(c.getColumnIndex(SecurityDBConstants.VIRUS_TABLE_DESC_FIELD));
		// Rebuilds the Date from the stored milliseconds, reversing buildVirusValues.
		Date addTime = new Date(c.getLong(c.getColumnIndex(SecurityDBConstants.VIRUS_TABLE_ADDTIME_FIELD)));

		return new VirusItem(pname, desc, addTime);

	}

	public static final boolean clearAllWhiteListItem()
	{

		// True only when at least one white-list row existed and was deleted.
		return (1 <= _db.delete(SecurityDBConstants.WHITE_LIST_TABLE, null, null));

	}

	public static final long addWhiteListApp(String packageName)
	{
		ContentValues values = new ContentValues();
		values.put(SecurityDBConstants.WHITE_LIST_TABLE_PACKAGENAME_FIELD, packageName);
		// Nothing checks for an existing row, so adding the same package twice stores two rows.
		return _db.insert(SecurityDBConstants.WHITE_LIST_TABLE, null, values);
	}

	public static final boolean isWhiteListAppExist(String packageName)
	{
		boolean result = false;
		Cursor c = null;
		try
		{
			// packageName + "" turns a null name into the string "null", so the bound argument is
			// never null.
			c = _db.query(SecurityDBConstants.WHITE_LIST_TABLE, null,
			SecurityDBConstants.WHITE_LIST_TABLE_PACKAGENAME_FIELD + " =?",
			new String[] { packageName + "" },
			null, null, null);
			// One matching row or several both give true.
			if (c.getCount() > 0) result = true;
		}
		finally
		{
			// c stays null when query throws before returning, so the close is guarded.
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	public static final Cursor fetchWhiteListCursor()
	{
		return _db
			.query(SecurityDBConstants.WHITE_LIST_TABLE, null, null, null, null, null, null);
	}

	public static final long addTrustApp(String packageName)
	{
		ContentValues values = new ContentValues();
		values.put(SecurityDBConstants.TRUST_APP_TABLE_PACKAGENAME_FIELD, packageName);
		return _db.insert(SecurityDBConstants.TRUST_APP_TABLE, null, values);
	}

	public static final boolean isTrustAppExist(String packageName)
	{
		boolean result = false;
		Cursor c = null;
		try
		{
			// Same lookup as isWhiteListAppExist, run against trust_apps.
			c = _db.query(SecurityDBConstants.TRUST_APP_TABLE, null,
			SecurityDBConstants.TRUST_APP_TABLE_PACKAGENAME_FIELD + " =?",
			new String[] { packageName + "" },
			null, null, null);
			if (c.getCount() > 0) result = true;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	public static final Cursor fetchTrustAppCursor()
	{
		return _db
			.query(SecurityDBConstants.TRUST_APP_TABLE, null, null, null, null, null, null);
	}

	public static final List<String> fetchTrustAppsWithoutDefault()
	{
		List<String> packageNameList = new ArrayList<String>();
		Cursor c = null;
		try
		{
			// Leaves out the two package names that onCreate inserts into trust_apps, so only
			// later entries are returned.
			c = _db.query(SecurityDBConstants.TRUST_APP_TABLE, null,
			SecurityDBConstants.TRUST_APP_TABLE_PACKAGENAME_FIELD + "!=? and " + SecurityDBConstants.TRUST_APP_TABLE_PACKAGENAME_FIELD + "!=?",
			new String[] { "com.galmera.spc", "com.galmera.security2" },
			null, null, null);

			if (c != null)
			{
				while (c.moveToNext())
				{
					String packageName = c.getString(c.getColumnIndex(SecurityDBConstants.TRUST_APP_TABLE_PACKAGENAME_FIELD));

					packageNameList.add(packageName);
				}
			}

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		return packageNameList;
	}

	public static final boolean deleteTrustAppByPackage(String packageName)
	{
		// True only when exactly one row matched; with duplicate rows all of them are deleted but
		// the result is false.
		return 1 == _db.delete(SecurityDBConstants.TRUST_APP_TABLE, SecurityDBConstants.TRUST_APP_TABLE_PACKAGENAME_FIELD + "=?", new String[] { packageName });
	}

	/**
	 * Builds the schema on first open and adjusts it when the stored version is older.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			db.execSQL(SecurityDBConstants.DATABASE_CREATE_VIRUS_TABLE);
			db.execSQL(SecurityDBConstants.DATABASE_CREATE_TRUST_APP_TABLE);
			
			// These inserts must follow the trust_apps create statement;
			// fetchTrustAppsWithoutDefault later filters out exactly these two names.
			db.execSQL(SecurityDBConstants.DATABASE_INSERT_SPC_TO_TRUST_TABLE);
			db.execSQL(SecurityDBConstants.DATABASE_INSERT_SECURITY_TO_TRUST_TABLE);
			
			
			db.execSQL(SecurityDBConstants.DATABASE_CREATE_WHITE_LIST_TABLE);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{

			Log.e(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will integrade all old data");
			// Only the white_list table is created; the virus and trust_apps tables and their rows
			// stay as they were.
			db.execSQL(SecurityDBConstants.DATABASE_CREATE_WHITE_LIST_TABLE);
		}
	}

}
