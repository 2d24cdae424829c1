/*
 * Collects the result of one scan: analysis sorts each scanned app into at most one of four lists,
 * checking the virus list first and then the high, middle and low tiers, while settingRisks holds
 * the codes of risky settings added by callers. The other methods only read the list sizes to
 * build summary text, pick a status drawable and a color, or map a setting code to title and
 * description string ids. clear empties all five lists so the same object can serve another scan;
 * title, desc and statusIconResId are not set in this class.
 */
package com.galmera.security2.data;

import android.content.Context;

import com.galmera.security2.R;
import com.galmera.security2.constant.Constant;
import com.galmera.security2.db.APPCacheManager;

import java.util.ArrayList;
import java.util.List;

public class ScanSummeryInfo {
	
	public List<SuperAppInfo> malware = new ArrayList<SuperAppInfo>();
	public List<SuperAppInfo> highRisks = new ArrayList<SuperAppInfo>();
	public List<SuperAppInfo> middleRisks = new ArrayList<SuperAppInfo>();
	public List<SuperAppInfo> lowRisks = new ArrayList<SuperAppInfo>();
	
	public List<Integer> settingRisks = new ArrayList<Integer>();  // 过程存储的设置风险
	
	public String title;
	public String desc;
	public int statusIconResId;
	

	/**
	 * Builds one line per count that applies, then " has been found.". Middle and low lines appear
	 * only when virus and high counts are both zero. For example virus 2 and high 0 gives "2
	 * virus\n has been found.", middle 3 and low 1 gives "3 middle risk items\n1 low risk items\n
	 * has been found.", and all zero gives the middle and low lines with 0 plus the "No suspision"
	 * line.
	 */
	public String getAppRisksDesc(Context ctx) {
		final int virusCount = malware.size();
		final int highRisksCount = highRisks.size();
		final int middleRisksCount = middleRisks.size();
		final int lowRisksCount = lowRisks.size();
		
		StringBuffer sb = new StringBuffer();
		if(virusCount > 0){
			sb.append(virusCount + " virus");
			sb.append("\n");
		}

		if(highRisksCount > 0){
			sb.append(highRisksCount + " high risk items");
			sb.append("\n");	
		}

		if(virusCount == 0 && highRisksCount == 0){
			sb.append(middleRisksCount + " middle risk items");
			sb.append("\n");
		}
		
		if(virusCount + highRisksCount == 0){
			sb.append(lowRisksCount + " low risk items");           
			sb.append("\n");
		}
		
		if(virusCount + highRisksCount + middleRisksCount + lowRisksCount == 0){
			sb.append("No suspision application items");           
			sb.append("\n");
		}
		
		sb.append(" has been found.");
		         
		return sb.toString(); 
	}
	
	public String getSettingRisksDesc(Context ctx) {
		final int settingRisksCount = settingRisks.size();
		return settingRisksCount == 0 ? "No suspision setting items found.": settingRisksCount + " suspision items found.";
	}
	
	/**
	 * The virus lookup comes first, so a package found in the virus cache goes only to malware
	 * even if it also holds high-risk permissions. An app with none of the flags is added to no
	 * list. The first call also makes APPCacheManager load its virus map from the database.
	 */
	public void analysis(SuperAppInfo appInfo){
		if (APPCacheManager.INSTANCE.isVirus(appInfo.packageName)) {
			malware.add(appInfo);
		} else if (appInfo.isHighRisk()) {
			highRisks.add(appInfo);
		} else if (appInfo.isMiddleRisk()) {
			middleRisks.add(appInfo);
		} else if (appInfo.isLowRisk()) {
			lowRisks.add(appInfo);
		}
	}
	
	/**
	 * Picks the icon from the worst tier present: virus gives dangerous, high or middle give
	 * suspision, low gives low_risk, none gives safe. The starting value is always overwritten.
	 */
	public int getAppStatusIcon(){
		
        final int virusCount = malware.size();
		final int highRisksCount = highRisks.size();
		final int middleRisksCount = middleRisks.size();
		final int lowRisksCount = lowRisks.size();
		
		int iconId = R.drawable.dangerous; 
		if (virusCount > 0) {
			iconId = R.drawable.dangerous;
		} else if (highRisksCount > 0) {
			iconId = R.drawable.suspision;
		} else if (middleRisksCount > 0) {
			iconId = R.drawable.suspision;
		} else if (lowRisksCount > 0) {
			iconId = R.drawable.low_risk;
		} else {
			iconId = R.drawable.safe;
		}

		return iconId;
	}

	public int getSettingsStatusIcon(){
		final int settingRisksCount = settingRisks.size();
		return settingRisksCount == 0 ? R.drawable.safe:R.drawable.suspision;
	}
	

	/**
	 * Same order as the status icon, but low-risk apps alone count as safe. Returns the resolved
	 * color value, not the resource id.
	 */
	public int getAppRisksDescColor(Context ctx) {
		final int virusCount = malware.size();
		final int highRisksCount = highRisks.size();
		final int middleRisksCount = middleRisks.size();
		
		int colorId = R.color.dangerous;
		if (virusCount > 0) {
			colorId = R.color.dangerous;
		} else if (highRisksCount > 0) {
			colorId = R.color.suspision;
		} else if (middleRisksCount > 0) {
			colorId = R.color.suspision;
		} else {
			colorId = R.color.safe;
		}
		return ctx.getResources().getColor(colorId);
	}

	public int getSettingRisksDescColor(Context ctx) {
		final int settingRisksCount = settingRisks.size();
		return settingRisksCount == 0 ? ctx.getResources().getColor(R.color.safe) : ctx.getResources().getColor(R.color.suspision);
	}


	/**
	 * setting must not be null, since it is unboxed to int. A code matching none of the three
	 * constants falls back to risk_settings_3, the same as mock location.
	 */
	public int getRiskSettingsTitle(Integer setting) {
		final int index = setting;
		int strId = R.string.risk_settings_3;
		if(index == Constant.SETTINGS_END_BUTTON_DOES_NOTHING){
			strId = R.string.risk_settings_1;
		}else if(index == Constant.SETTINGS_INSTALL_NON_MARKET_APPS){
			strId = R.string.risk_settings_2;
		}else if(index == Constant.SETTINGS_ALLOW_MOCK_LOCATION){
			strId = R.string.risk_settings_3;
		}
		return strId;
	}

	/**
	 * Uses the same mapping as getRiskSettingsTitle, so both must change together to keep titles
	 * and descriptions paired.
	 */
	public int getRiskSettingsDesc(Integer setting) {
		final int index = setting;
		int strId = R.string.risk_settings_desc_3;
		if(index == Constant.SETTINGS_END_BUTTON_DOES_NOTHING){
			strId = R.string.risk_settings_desc_1;
		}else if(index == Constant.SETTINGS_INSTALL_NON_MARKET_APPS){
			strId = R.string.risk_settings_desc_2;
		}else if(index == Constant.SETTINGS_ALLOW_MOCK_LOCATION){
			strId = R.string.risk_settings_desc_3;
		}
		return strId;
	}
	
	public void clear() {
		malware.clear();
		highRisks.clear();
		middleRisks.clear();
		lowRisks.clear();
		settingRisks.clear();
	}
	
}
