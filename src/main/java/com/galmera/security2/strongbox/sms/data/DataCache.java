/*
 * Keeps two static lookup maps shared across the process: contact name by phone number, and
 * address by recipient-ids string. Getters return null for a key never added, and adding an
 * existing key replaces its value.
 */
package com.galmera.security2.strongbox.sms.data;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
	private static Map<String, String> _contactNumberNameCache = new HashMap<String, String>();
	private static Map<String, String> _recipientIdsNumberCache = new HashMap<String, String>();

	public static String getContactNameByNumber(String number) {
		return _contactNumberNameCache.get(number);
	}

	public static void addContactNumberName(String number, String name) {
		_contactNumberNameCache.put(number, name);
	}

	public static String getAddressByRecipientIds(String recipientIds) {
		return _recipientIdsNumberCache.get(recipientIds);
	}

	public static void addRecipientIdsAddress(String recipientIds,
			String number) {
		_recipientIdsNumberCache.put(recipientIds, number);
	}
}
