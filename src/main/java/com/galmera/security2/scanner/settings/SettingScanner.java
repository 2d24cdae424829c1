package com.galmera.security2.scanner.settings;

import android.content.ContentResolver;
import android.provider.Settings;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.Scan;
import com.galmera.security2.constant.Constant;
import com.galmera.security2.data.ScanSummeryInfo;

import java.util.ArrayList;
import java.util.List;

public class SettingScanner {
	
	public static final String SETTINGS_VALUE_END_BUTTON_DOES_NOTHING = "0";
	public static final String SETTINGS_VALUE_INSTALL_NON_MARKET_APPS = "1";
	public static final String SETTINGS_VALUE_ALLOW_MOCK_LOCATION = "1";
	
	/**
	 * Checks three system settings. Each risky value adds the same code to the returned list and
	 * to summary.settingRisks: 1 means the end button does nothing, 2 means non-market installs
	 * are allowed, and 3 means mock location is allowed. The list is empty when none match.
	 */
	public static List<Integer> scanSettings(Scan activity,ScanSummeryInfo summary){
		ContentResolver cr = activity.getContentResolver();
		List<Integer> settingsResults = new ArrayList<Integer>();
		
		if(activity != null){
			activity.setStatusDetail("settings");
			activity.sendMessage(Scan.START_SCAN_SETTINGS);
		}
		String endButton = Settings.System.getString(cr, "end_button_behavior");
		LoggerFactory.logger.error(SettingScanner.class, "End Button Behavior:" + endButton);
		// The constant is on the left of equals, so a missing setting (null) counts as not risky.
		if(SETTINGS_VALUE_END_BUTTON_DOES_NOTHING.equals(endButton)){
			settingsResults.add(Integer.valueOf(Constant.SETTINGS_END_BUTTON_DOES_NOTHING));
			summary.settingRisks.add(Integer.valueOf(Constant.SETTINGS_END_BUTTON_DOES_NOTHING));
		}
		// One START_SCAN_ONE_ITEM_SUCCESS follows each of the three checks, whether or not it matched.
		if(activity != null)
			activity.sendMessage(Scan.START_SCAN_ONE_ITEM_SUCCESS);
		
		String allowInstall = Settings.System.getString(cr, "install_non_market_apps");
		LoggerFactory.logger.error(SettingScanner.class, "Install from non market:" + allowInstall);
		if(SETTINGS_VALUE_INSTALL_NON_MARKET_APPS.equals(allowInstall)){
			settingsResults.add(Integer.valueOf(Constant.SETTINGS_INSTALL_NON_MARKET_APPS));
			summary.settingRisks.add(Integer.valueOf(Constant.SETTINGS_INSTALL_NON_MARKET_APPS));
		}
		if(activity != null)
			activity.sendMessage(Scan.START_SCAN_ONE_ITEM_SUCCESS);
		
		String allowMockLoc = Settings.System.getString(cr, "mock_location");
		LoggerFactory.logger.error(SettingScanner.class, "ALLOW_MOCK_LOCATION:" + allowMockLoc);
		if(SETTINGS_VALUE_ALLOW_MOCK_LOCATION.equals(allowMockLoc)){
			settingsResults.add(Integer.valueOf(Constant.SETTINGS_ALLOW_MOCK_LOCATION));
			summary.settingRisks.add(Integer.valueOf(Constant.SETTINGS_ALLOW_MOCK_LOCATION));
		}
		if(activity != null)
			activity.sendMessage(Scan.START_SCAN_ONE_ITEM_SUCCESS);
		
		return settingsResults;
	}

}
