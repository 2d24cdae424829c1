/*
 * Serves strongbox videos to other apps by a file path taken straight from the content uri. Any
 * file outside one folder is refused, and the descriptors it gives are read-only.
 */
package com.galmera.security2.strongbox.video;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.galmera.security2.strongbox.inifile.INIConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets a player read a private video. PrivateVideo plays
 * "content://com.galmera.security2.strongbox.video" + item.path, so the uri's path is the stored
 * file's path. Only files in the strongbox's video folder are served, and only for reading;
 * nothing can be queried or changed.
 */
public class PrivateVideoProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The uri's path is used as an absolute file path; the authority plays no part.
		File file = new File(uri.getPath());
		if (!isPrivateVideo(file)) {
			throw new FileNotFoundException(uri.getPath());
		}
		// Read-only whatever mode the caller asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** Only files right in the strongbox's video folder, where LocalVideoList and StrongboxMenu put them. */
	private static boolean isPrivateVideo(File file) {
		try {
			// Both sides are made canonical, which resolves ".." and symbolic links, so
			// folder/../other/x or a file in a subfolder has a different parent and is refused.
			return new File(INIConstants.ROOT_DIR, INIConstants.VIDEO_CONFIG_INI_FILE).getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder, so openFile refuses it.
			return false;
		}
	}

	/**
	 * Every file it serves is a private video, stored under an MD5 name with no extension.
	 */
	@Override
	public String getType(Uri uri) {
		return "video/*";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
