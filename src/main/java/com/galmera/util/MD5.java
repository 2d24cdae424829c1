/*
 * Hashes text with MD5 and renders the digest as lower-case hex.
 */
package com.galmera.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// The mask drops sign extension: byte -1 gives b >> 4 = -1, and -1 & 0xf = 15,
				// written 'f'.
				builder.append(Character.forDigit((b >> 4) & 0xf, 16));
				builder.append(Character.forDigit(b & 0xf, 16));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these wrappers only spare
			// callers the checked exceptions.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
