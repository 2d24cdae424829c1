/*
 * Shared numeric constants: a notification id, a refresh interval in milliseconds, and codes for
 * three system settings.
 */
package com.galmera.security2.constant;

public class Constant {
    public static final int NOTIFICATION_ID = 5612;
    /**
     * 10000 ms, which is 10 seconds.
     */
    public static final long TASK_REFRESH_DURATION = 10000;

    public static final int SETTINGS_END_BUTTON_DOES_NOTHING = 1;
    public static final int SETTINGS_INSTALL_NON_MARKET_APPS = 2;
    public static final int SETTINGS_ALLOW_MOCK_LOCATION = 3;

}
