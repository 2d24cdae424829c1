/*
 * String constants for ad requests: a shared company name and client id, then for each of seven
 * apps a display name, a channel id and a comma-separated keyword list. The class has no methods,
 * so other code reads these fields directly.
 */
package com.galmera.ad;

public class AdsenseInfo {
	public static final String COMPANY_NAME = "www.company.example";
	public static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";

	/**
	 * Each app group below uses the same three fields, ending in the app's short code.
	 */
	public static final String APP_NAME_SSF = "Super SMS Faker";
	public static final String CHANNEL_ID_SSF = "YOUR_CHANNEL_ID_SSF";
	public static final String KEYWORDS_SSF = "fake,phone,sms,love,dating,poker,job";

	public static final String APP_NAME_FORUM = "Super Forum";
	public static final String CHANNEL_ID_FORUM = "YOUR_CHANNEL_ID_FORUM";
	public static final String KEYWORDS_FORUM = "legal,law,love,dating,privacy,social,application,forum";

	public static final String APP_NAME_SPC = "Super - Private Conversation";
	public static final String CHANNEL_ID_SPC = "YOUR_CHANNEL_ID_SPC";
	/**
	 * Unlike the other lists, these entries are separated by a comma and a space, and multi-word
	 * phrases use plain spaces.
	 */
	public static final String KEYWORDS_SPC = "android messaging, message, call, private call, SMS, contacts, hide sms";

	public static final String APP_NAME_NBA = "NBA forum";
	public static final String CHANNEL_ID_NBA = "YOUR_CHANNEL_ID_NBA";
	public static final String KEYWORDS_NBA = "NBA,sports,shoes,Jordan,Kobe,poker,job";

	public static final String APP_NAME_LIST = "Super To Do List";
	public static final String CHANNEL_ID_LIST = "YOUR_CHANNEL_ID_LIST";
	/**
	 * Multi-word phrases here are joined with plus signs, as in to+do+list.
	 */
	public static final String KEYWORDS_LIST = "shopping,travel,to+do+list,dating,push";

	public static final String APP_NAME_AAM = "Apex Uninstaller";
	public static final String CHANNEL_ID_AAM = "YOUR_CHANNEL_ID_AAM";
	public static final String KEYWORDS_AAM = "Android,application,cellphone,mobile,job,career,auto";

	public static final String APP_NAME_EWC = "Enjoy World Cup";
	public static final String CHANNEL_ID_EWC = "YOUR_CHANNEL_ID_EWC";
	public static final String KEYWORDS_EWC = "world+cup,football,shoes,sports,game,poker,job";
}
