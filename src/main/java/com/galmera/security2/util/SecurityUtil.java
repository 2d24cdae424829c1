/*
 * Static helpers used across the app, grouped by what they touch. Preference flags stored through
 * DefaultPreferenceUtil track first run, PIN migration, lock status and the preview tips. Other
 * helpers build intents for app details and uninstall, post or cancel the status-bar notification,
 * put a play icon on thumbnails and encode bitmaps as PNG. For locking, lockScreen first calls
 * clearDefaultHome and then starts LockScreen directly on old SDKs, or fires a HOME intent on
 * newer ones. The enable and disable methods switch the Recent1–Recent8 and LockScreen components
 * together.
 */
package com.galmera.security2.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galmera.logger.LoggerFactory;
import com.galmera.security2.LockScreen;
import com.galmera.security2.R;
import com.galmera.security2.SuperSecurity;
import com.galmera.security2.constant.Constant;
import com.galmera.security2.constant.SettingPreferenceKey;
import com.galmera.security2.constant.SettingPreferenceValue;
import com.galmera.security2.data.ScanSummeryInfo;
import com.galmera.security2.data.SuperAppInfo;
import com.galmera.security2.recent.Recent1;
import com.galmera.security2.recent.Recent2;
import com.galmera.security2.recent.Recent3;
import com.galmera.security2.recent.Recent4;
import com.galmera.security2.recent.Recent5;
import com.galmera.security2.recent.Recent6;
import com.galmera.security2.recent.Recent7;
import com.galmera.security2.recent.Recent8;
import com.galmera.util.preference.DefaultPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SecurityUtil {
	
	/**
	 * -1 means "not read yet". The static initializer sets the value when the class loads, and
	 * getSdkVersion re-parses only if it is still -1, e.g. "8" becomes 8.
	 */
	private static int SDK_VERSION = -1;
	
	static{
		SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
	}
	
	public static int getSdkVersion(){
		if(SDK_VERSION == -1){
			SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);
		}
		
		return SDK_VERSION;
	}

	/**
	 * A null handler makes this a no-op instead of a NullPointerException.
	 */
	public static void sendMessage(Handler handler, int what) {
		if (handler != null)
			handler.sendEmptyMessage(what);
	}

	public static final List<ScanSummeryInfo> getScanSummeryInfoList(
			List<SuperAppInfo> _appResults,
			List<Integer> settingsResults) {
		return null;
	}

	/**
	 * Writes one row into the SMS content provider, using column names given as strings. The read
	 * and type values are stored exactly as passed.
	 */
	public static void insertSms(ContentResolver contentResolver, String address, long date, int read,  
	        String body, int type){  
		ContentValues values = new ContentValues();  
	    values.put("address", address);  
	    values.put("date", date);  
	    values.put("read", read); 
	    values.put("body", body);  
	    values.put("type", type);  
	    contentResolver.insert(Uri.parse("content://sms/"), values);  
	}
	
	public static final boolean isFirstRun(Context context){
		// The default of true makes a fresh install, with no stored key, report its first run.
		return DefaultPreferenceUtil.getBoolean(context, "is_first_run", true);
	}
	
	public static final boolean finishFirstRun(Context context){
		DefaultPreferenceUtil.setBoolean(context, "is_first_run", false);
		// Returns the flag as re-read after the write, not a success status.
		return isFirstRun(context);
	}

	public static final String getLocalString(Context context){
		Locale locale = context.getResources().getConfiguration().locale; 
		return locale.getLanguage();
	}
	
	/**
	 * Returns "" instead of null when the device id is null or when any exception occurs, e.g. a
	 * SecurityException without phone-state permission.
	 */
	public static final String getIMEI(Context context){
		String retVal = "";
		try{
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			retVal = telephonyManager.getDeviceId();
			if(retVal == null){
				retVal = "";
			}
		}catch(Exception ex){
			//ignore ex
		}
		return retVal;
	}
	
	public static final Intent getAppViewDetailsIntent(String appPkgName){
		// The package is sent both as a "package:" URI and as an extra, and the Settings details
		// activity is targeted by explicit component, e.g. "x.y" becomes "package:x.y".
		Uri packageURI = Uri.parse("package:" + appPkgName);
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setData(packageURI);
		i.setComponent(new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails"));
		i.putExtra("com.android.settings.ApplicationPkgName", appPkgName);
		return i;
	}
	
	public static final Intent getUninstallAppIntent(String appPkgName){
		Uri packageURI = Uri.parse("package:" + appPkgName);
		// ACTION_DELETE with the package URI asks the system to uninstall that app, and the user
		// still confirms.
		Intent intent = new Intent(android.content.Intent.ACTION_DELETE);
		intent.setData(packageURI);
		return intent;
	}
	
	/**
	 * Shows or removes the app's notification according to the preference. Both branches use
	 * NOTIFICATION_ID, so cancel removes what notify posted.
	 */
	public static final void notification(Context ctx){
		// The default of false means no notification is shown until the preference is turned on.
		boolean isShowNoti = DefaultPreferenceUtil.getBoolean(ctx, "show_on_notification_bar", false);
		if(isShowNoti){
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if (null == notificationManager) {
				return;
			}
	
			Notification notification = new Notification(R.drawable.icon, ctx.getString(R.string.app_name) , System.currentTimeMillis());
			
			Intent intent = new Intent(ctx, SuperSecurity.class);
			// NEW_TASK allows starting from a non-activity context, and CLEAR_TOP reuses an
			// existing SuperSecurity instance. FLAG_CANCEL_CURRENT replaces any earlier pending
			// intent with request code 0.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,PendingIntent.FLAG_CANCEL_CURRENT);
			
			notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), ctx.getString(R.string.app_name), contentIntent);
			
			notificationManager.notify(Constant.NOTIFICATION_ID, notification);
		}else{
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager != null)
				notificationManager.cancel(Constant.NOTIFICATION_ID);
		}
	}
	
	/**
	 * Decoded on the first addPlayIcon call and then reused for the life of the process.
	 */
	public static Bitmap playIcon = null;
	
	public static Bitmap addPlayIcon(Context ctx, Bitmap b){
		if(playIcon == null)
			playIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.play);//得到要加的图片
		
		Canvas c = new Canvas();//创建一个空的Canvas
		int width = b.getWidth();
		int height = b.getHeight();
		int iconWidth = playIcon.getWidth();//取出要画的bitmap的宽
		int iconHeight = playIcon.getHeight();//取出要画的bitmap的高
		
		// The result uses RGB_565, which has no alpha channel, so the output is fully opaque.
		Bitmap resultBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);//创建用于显示的bitmap
		c.setBitmap(resultBitmap);//告诉这个空的空canvas将所有的内容都画在这个图片上
		
		Rect src = new Rect(0, 0, width, height);//确定原图片要画的位置，这里是全部
		Rect dst = new Rect(0, 0, width, height);//确定要将带画的图片画在什么位置，这里也是全部
		c.drawBitmap(b, src, dst, null);//在原图上画后面的图片
		
		src = new Rect(0, 0, iconWidth, iconHeight);//确定播放图标要画的部分，这里是全部
		// The icon is centered. For example, a 96x96 thumbnail with a 32x32 icon gives a
		// destination of (32,32,64,64). An icon larger than the thumbnail gets a negative offset
		// and is clipped.
		int left = (width-iconWidth)/2;
		int top = (height-iconHeight)/2;
		int right = left + iconWidth;
		int bottom = top + iconHeight;
		dst = new Rect(left, top, right, bottom);///确定播放图标要画的位置，这里显示的位置是图片的中间
		c.drawBitmap(playIcon, src, dst, null);//在原图上画后面的图片
		
		return resultBitmap;
	}
	
	/**
	 * Bitmap to Bytes
	 */
	public static byte[] Bitmap2Bytes(Bitmap b){ 
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		b.compress(Bitmap.CompressFormat.PNG, 100, baos); 
        return baos.toByteArray(); 
    }
	
	public static void checkPINforOldVersion(final Context ctx){
		String storedPin = DefaultPreferenceUtil.getString(ctx, "set_pin", "");
		boolean isFirstRunAfterUpdate = DefaultPreferenceUtil.getBoolean(ctx, "is_first_run_after_update", true);
		
		//if a pin was stored before and this is the first run after the update,
		//copy the stored pin to the new unlock pin
		if(SecurityUtil.isStoredPIN(ctx) && isFirstRunAfterUpdate){
			DefaultPreferenceUtil.setString(ctx, "set_unlock_pin", storedPin);
		}
		// The flag is cleared on every call, so the PIN is copied at most once, and only if
		// "set_pin" is non-empty on that first call.
		DefaultPreferenceUtil.setBoolean(ctx, "is_first_run_after_update", false);
	}
	
	public static boolean isStoredPIN(Context ctx) {
		String storedPin = DefaultPreferenceUtil.getString(ctx, "set_pin", "");
		// A missing key reads as "", so it counts as no stored PIN.
		return !TextUtils.isEmpty(storedPin);
	}
	
	public static void startLockScreen(Context ctx){
		// Starts Recent1 in a new task, which is required when ctx is not an activity.
		Intent intent = new Intent(ctx, Recent1.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	public static void lockScreen(Context ctx) {
		//clear other preferred home activities before locking
		clearDefaultHome(ctx);

		Intent intent;
		//on SDK 4 and below start the lock screen activity directly,
		//otherwise go through the home intent
		if(getSdkVersion() <= Build.VERSION_CODES.DONUT){
			intent = new Intent(ctx, LockScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}else{
			// A HOME intent is sent for the system to resolve; clearDefaultHome ran first so that
			// other default home apps no longer take it.
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.putExtra(SearchManager.QUERY, "Android");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		ctx.startActivity(intent);
	}

	/**
	 * Disables Recent1–Recent8 with DONT_KILL_APP. The LockScreen change comes last and passes
	 * flags 0, so the package manager may stop the app's process once it is applied.
	 */
	public static void disableRecentComponents(Context ctx) {
		ComponentName recent1 = new ComponentName(ctx, Recent1.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent1,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent2 = new ComponentName(ctx, Recent2.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent2,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent3 = new ComponentName(ctx, Recent3.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent3,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent4 = new ComponentName(ctx, Recent4.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent4,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent5 = new ComponentName(ctx, Recent5.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent5,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent6 = new ComponentName(ctx, Recent6.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent6,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent7 = new ComponentName(ctx, Recent7.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent7,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent8 = new ComponentName(ctx, Recent8.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent8,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName lockScreen = new ComponentName(ctx, LockScreen.class);
		ctx.getPackageManager().setComponentEnabledSetting(lockScreen,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}

	/**
	 * Mirrors disableRecentComponents, but every change, LockScreen included, passes
	 * DONT_KILL_APP.
	 */
	public static final void enableRecentComponents(Context ctx) {
		ComponentName recent1 = new ComponentName(ctx, Recent1.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent1,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent2 = new ComponentName(ctx, Recent2.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent2,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent3 = new ComponentName(ctx, Recent3.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent3,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent4 = new ComponentName(ctx, Recent4.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent4,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent5 = new ComponentName(ctx, Recent5.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent5,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent6 = new ComponentName(ctx, Recent6.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent6,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent7 = new ComponentName(ctx, Recent7.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent7,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName recent8 = new ComponentName(ctx, Recent8.class);
		ctx.getPackageManager().setComponentEnabledSetting(recent8,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		ComponentName lockScreen = new ComponentName(ctx, LockScreen.class);
		ctx.getPackageManager().setComponentEnabledSetting(lockScreen,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static final boolean shouldShowPreviewTips(Context ctx){
		boolean isStored = isStoredPIN(ctx);
		boolean isAfterSDK = getSdkVersion() > Build.VERSION_CODES.DONUT;
		boolean isSetAsDefault = DefaultPreferenceUtil.getBoolean(ctx, "click_preview_after_update", false);
		// True only when a PIN is stored, the SDK is above DONUT (4), and makeSetDefault has not
		// yet been called.
		return isStored && isAfterSDK &&  !isSetAsDefault;
	}
	
	public static final boolean shouldShowSettingPINTips(Context ctx){
		return getSdkVersion() > Build.VERSION_CODES.DONUT;
	}
	
	public static final void makeSetDefault(Context ctx){
		// Sets the flag that shouldShowPreviewTips reads, which turns that tip off for good.
		DefaultPreferenceUtil.setBoolean(ctx, "click_preview_after_update", true);
	}
	
	public static final boolean isLocked(Context ctx){
		// A missing key defaults to UNLOCK, so a device that was never locked reports false.
		int status = DefaultPreferenceUtil.getInt(ctx, SettingPreferenceKey.LOCK_STATUS, SettingPreferenceValue.UNLOCK);
		return status == SettingPreferenceValue.LOCK;
	}

	@SuppressWarnings("deprecation")
	public static final void clearDefaultHome(Context ctx){
		PackageManager pm = ctx.getPackageManager();
		List<IntentFilter> intentFilterList = new ArrayList<IntentFilter>();
		List<ComponentName> prefActList = new ArrayList<ComponentName>();
		 
		// Fills both lists in parallel, so filter i belongs to component i. The loop below depends
		// on that pairing.
		pm.getPreferredActivities(intentFilterList, prefActList, null);
		
		ComponentName component;
		for (int i=0,length=intentFilterList.size();i<length;i++) {
		IntentFilter iFilter=intentFilterList.get(i);
			
			if (iFilter.hasCategory(Intent.CATEGORY_HOME)) {
				component=prefActList.get(i);
				// Components are compared by fully qualified class name, so only this app's
				// LockScreen keeps its home default. Every other package with a home filter loses
				// all its preferred activities, not just the home one.
				if(!"com.galmera.security2.LockScreen".equals(component.getClassName())){
					pm.clearPackagePreferredActivities(component.getPackageName());
					LoggerFactory.logger.error(ctx.getClass(), "Cleared ===========>"+component.getPackageName());
				}
			}
		}
	}
}
