/*
 * Fixes the hidden backup directory under external storage and opens the backup files there.
 * Output names are confined to the given directory, while input paths are opened as given.
 */
package com.galmera.security2.strongbox.sms;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class XMLStrongBoxUtil {
	public static final String SECURITY_SMS_XML_EXT = ".smsXXOO";
	public static final String DEFAULT_SECURITY_BACKUP_ROOT_DIRECTORY = Environment
			.getExternalStorageDirectory() + "/.supersecurity";
	/**
	 * createXMLFile and deleteXMLFile both use this directory by default.
	 */
	public static final String DEFAULT_SECURITY_SMS_BACKUP_DIRECTORY = DEFAULT_SECURITY_BACKUP_ROOT_DIRECTORY
			+ "/sms";

	/**
	 * Missing parent directories are created first. FileOutputStream replaces any existing file of
	 * the same name. Example: "../x.smsXXOO" resolves outside dir and throws
	 * FileNotFoundException.
	 */
	public static FileOutputStream getDestination(String dir, String fname)
			throws FileNotFoundException {
		File directory = new File(dir);
		directory.mkdirs();
		File smsout = new File(directory, fname);
		if (!isInsideDirectory(directory, smsout)) {
			throw new FileNotFoundException("invalid file name: " + fname);
		}
		return new FileOutputStream(smsout);
	}

	/**
	 * An IOException while resolving paths counts as outside, so the caller rejects the name.
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			String base = directory.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * No directory check is made on this path.
	 */
	public static FileInputStream getSource(String filepath)
			throws FileNotFoundException {
		return new FileInputStream(new File(filepath));
	}
}
