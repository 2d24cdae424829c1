/*
 * Stores the app's settings and bookkeeping values in one private SharedPreferences file, which
 * the constructor opens once per instance. Each getter falls back to a fixed default when its key
 * was never written. Each setter writes one key and commits it at once. Version checks,
 * new-version prompts and ad-free checks each keep a last-time value here, next to public interval
 * constants in milliseconds. getOrderBy turns the stored sort index into ordering text, and the
 * status constants give the stored ad-free result its meaning.
 */
package com.galmera.security2.scanner.application;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceMgr {
	private static final String SSF_PREF = "AQD";
	private static final String VERSION = "version";
	private static final String FIRSTLAUNCH="firstlaunch";
	private static final String ENABLE_NOTI="enable_noti";
	private static final String SORTINDEX="sortindex";
	private static final String APK_DOWNLOAD_LINK="apk_download_link";
	/**
	 * Kept as a String, while LATEST_VERSION_CODE holds an int; SharedPreferences throws
	 * ClassCastException when a key is read with a different type than it was written with, so
	 * each key must keep one type.
	 */
	private static final String LAST_SAVED_VERSION_CODE="last_version";
	private static final String CHANGE_LOG="changelog";
	private final static String LATEST_VERSION_CODE="latest_version_code";
	private static final String LAST_CHECK_TIME = "last_check_time";
	private static final String LAST_POP_NEW_VERSION_TIME = "last_pop_new_version_time";
	/**
	 * Public, unlike the other keys, so code outside this class can name the same entries.
	 */
	public static final String AD_FREE_STATUS="ad_free_status";
	public static final String LAST_CHECK_AD_FREE_TIME="last_check_adfree_time";
	private static final String ISLISTMODE="islistmode";
	

	private Context _context = null;
	/**
	 * Package-private, so classes in this package can reach the file directly without the typed
	 * accessors.
	 */
	SharedPreferences _pref = null;

	public PreferenceMgr(Context ctx) {
		_context = ctx;
		// Every instance opens the same file, so each key string below
		// must stay unique and unchanged, or stored values are lost.
		_pref = _context.getSharedPreferences(SSF_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Returns "0" until setVersion has stored a value.
	 */
	public String getLastVersion() {
		return _pref.getString(VERSION, "0");
	}

	/**
	 * commit() writes to storage before returning; its success flag is not checked here or in any
	 * setter below.
	 */
	public void setVersion(String version) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(VERSION, version);
		editor.commit();
	}
	/**
	 * True until setFirstLaunch(false) is stored, so a fresh install or cleared app data counts as
	 * a first launch.
	 */
	public boolean isFirstLaunch() {
		return _pref.getBoolean(FIRSTLAUNCH, true);
	}


	public void setFirstLaunch(boolean value) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putBoolean(FIRSTLAUNCH, value);
		editor.commit();
	}
	
	public boolean isEnableNoti() {
		return _pref.getBoolean(ENABLE_NOTI, true);
	}

	public void setEnableNoti(boolean value) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putBoolean(ENABLE_NOTI, value);
		editor.commit();
	}
	
	public int getSortIndex() {
		// Names sort descending until the user picks another order.
		return _pref.getInt(SORTINDEX, SORT_BY_NAME_DESCENDING);
	}
	
	public void setSortIndex(int index) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt(SORTINDEX, index);
		editor.commit();
	}
	
	/**
	 * Values stored by setSortIndex and mapped by getOrderBy; each field comes as ascending, then
	 * descending.
	 */
	public final static int SORT_BY_NAME_ASCENDING = 0;
	public final static int SORT_BY_NAME_DESCENDING = 1;
	public final static int SORT_BY_SIZE_ASCENDING = 2;
	public final static int SORT_BY_SIZE_DESCENDING = 3;
	public final static int SORT_BY_DATE_ASCENDING = 4;
	public final static int SORT_BY_DATE_DESCENDING = 5;
	
	
	public boolean isListMode() {
		return _pref.getBoolean(ISLISTMODE, true);
	}

	public void setListMode(boolean isListMode) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putBoolean(ISLISTMODE, isListMode);
		editor.commit();
	}
	
	/**
	 * Maps the stored index to a field and direction phrase, e.g. index 3 gives "size desc"; an
	 * index outside 0 to 5 matches no case and returns the empty string.
	 */
	public String getOrderBy() {
		String sort="";
		int index=getSortIndex();
		switch(index) {
		case SORT_BY_NAME_ASCENDING:
			sort="name asc";
			break;
		case SORT_BY_NAME_DESCENDING:
			sort="name desc";
			break;
		case SORT_BY_SIZE_ASCENDING:
			sort="size asc";
			break;
		case SORT_BY_SIZE_DESCENDING:
			sort="size desc";
			break;
		case SORT_BY_DATE_ASCENDING:
			sort="date asc";
			break;
		case SORT_BY_DATE_DESCENDING:
			sort="date desc";
			break;
		}
		return sort;
	}
	
	public String getApkDownloadLink() {
		return _pref.getString(APK_DOWNLOAD_LINK, "");
	}

	public void setApkDownloadLink(String downloadLink) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(APK_DOWNLOAD_LINK, downloadLink);
		editor.commit();
	}
	
	

	public String getLastVersionCode() {
		return _pref.getString(LAST_SAVED_VERSION_CODE, "0");
	}

	public void setLastVersionCode(String versionCode) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(LAST_SAVED_VERSION_CODE, versionCode);
		editor.commit();
	}
	
	
	public String getChangeLog() {
		return _pref.getString(CHANGE_LOG, "");
	}

	public void setChangeLog(String changeLog) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putString(CHANGE_LOG, changeLog);
		editor.commit();
	}
	
	
	/**
	 * Reads 0 before the first check time is recorded, which is far in the past compared with the
	 * current time in milliseconds.
	 */
	public long getLastCheckTime() {
		return _pref.getLong(LAST_CHECK_TIME, 0L);
	}

	public void setLastCheckTime(long time) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putLong(LAST_CHECK_TIME, time);
		editor.commit();
	}
	
	public long getLastPopNewVersionTime() {
		return _pref.getLong(LAST_POP_NEW_VERSION_TIME, 0L);
	}

	public void setLastPopNewVersionTime(long time) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putLong(LAST_POP_NEW_VERSION_TIME, time);
		editor.commit();
	}
	public int getLatestVersionCode() {
		return _pref.getInt(LATEST_VERSION_CODE, 0);
	}

	public void setLatestVersionCode(int vcode) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt(LATEST_VERSION_CODE, vcode);
		editor.commit();
	}
	
	/**
	 * Six days: 6*24*60*60*1000 = 518,400,000 ms.
	 */
	public final static long CHECK_VERSION_INTERVAL=6L*24L*60L*60L*1000L;
	/**
	 * Three days, 259,200,000 ms, the same span as the ad-free check interval below.
	 */
	public final static long POP_NEW_VERSION_INTERVAL=3L*24L*60L*60L*1000L;
	
	public final static long CHECK_AD_FREE_INTERVAL=3L*24L*60L*60L*1000L;
	
	
	/**
	 * Returns AD_FREE_STATUS_NOT_CHECK (0) until a status has been stored.
	 */
	public int getAdFreeCheckStatus() {
		return _pref.getInt(AD_FREE_STATUS, AD_FREE_STATUS_NOT_CHECK);
	}

	public void setAdFreeCheckStatus(int status) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putInt(AD_FREE_STATUS, status);
		editor.commit();
	}
	/**
	 * Values kept under AD_FREE_STATUS: not yet checked, found, or not found.
	 */
	public final static int AD_FREE_STATUS_NOT_CHECK=0;
	public final static int AD_FREE_STATUS_EXIST=1;
	public final static int AD_FREE_STATUS_NOT_EXIST=2;
	
	public long getLastCheckAdFreeTime() {
		return _pref.getLong(LAST_CHECK_AD_FREE_TIME, 0L);
	}

	public void setLastCheckAdFreeTime(long time) {
		SharedPreferences.Editor editor = _pref.edit();
		editor.putLong(LAST_CHECK_AD_FREE_TIME, time);
		editor.commit();
	}
}
