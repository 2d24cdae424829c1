/*
 * Defaults, asset paths and lock status codes used together with the preference keys.
 */
package com.galmera.security2.constant;

public class SettingPreferenceValue {

    /**
     * 1000 * 3600 * 24 = 86,400,000 ms, which is one day.
     */
    public static final long CHECK_LIVEUPDATE_INTERVAL = 1000 * 3600 * 24;

    public static final String DEFAULT_PIN = "";

    public static final String HELP_DOC_PATH = "file:///android_asset/help";

    public static final String ALERT_FILE = "file:///android_asset/alert.mp3";
    
    /**
     * LOCK, KILL and UNLOCK are distinct codes stored under LOCK_STATUS.
     */
    public static final int LOCK = 1;
    
    public static final int KILL = 2;
    
    public static final int UNLOCK = 3;
}
