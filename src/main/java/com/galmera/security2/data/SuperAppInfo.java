/*
 * Describes one installed app for the scan: package name, display name, update date text,
 * last-modified time, size and size text, an icon bitmap, and a set of permission flags. Each setX
 * call ORs one flag into permissionBitmap and the matching isX call tests it; isHighRisk,
 * isMiddleRisk and isLowRisk group the flags into the three tiers that ScanSummeryInfo sorts by.
 * Equality and hash use only packageName, so two entries for the same package count as equal in
 * sets and list lookups. The icon goes out as PNG bytes through getBytesFromBitmap and comes back
 * through getBitmap.
 */
package com.galmera.security2.data;

import android.graphics.Bitmap;

import com.galmera.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SuperAppInfo {
	/**
	 * Each constant is a distinct single bit, so the eight flags combine in one int; for example
	 * SMS plus GPS is 0x02 | 0x10 = 0x12.
	 */
	public static final int PERMISSION_BOOT_STARTUP = 0X01;// 启动时运行
	public static final int PERMISSION_ACCESS_SMS = 0X02;// 发送、接收、读取短信
	public static final int PERMISSION_ACCESS_CALL = 0X04;// 拨打电话、监听电话
	public static final int PERMISSION_ACCESS_CONTACT = 0X08;// 读取联系人信息
	public static final int PERMISSION_ACCESS_GPS = 0X10;// 访问地理位置
	public static final int PERMISSION_ACCESS_NETWORK = 0X20;// 访问网络
	public static final int PERMISSION_ACCESS_SDCARD = 0X40;// 对SD卡进行读写
	public static final int PERMISSION_ACCESS_BLUETOOTH = 0X80;// 收发蓝牙短信、配对
	

	public String packageName;
	public String name;
	public String date; //更新日期
	public long lastModified;
	public long size;
	public String sizewithUnit; //单位：MB KB 大小 
	public Bitmap bitmap  = null;
	
	/**
	 * Starts at 0 and no method clears a bit, so once set a flag stays set for the life of the
	 * object.
	 */
	protected int permissionBitmap = 0;
	
	public boolean isAccessBlueTooth() {
		return (permissionBitmap & PERMISSION_ACCESS_BLUETOOTH) != 0;
	}
	
	@Override
	public String toString() {
		return "pname:" + packageName + " name:" + name + " bluetooth:"
				+ isAccessBlueTooth() + " sms:" + isAccessSMS() + " call:"
				+ isAccessCall() + " contact:" + isAccessContact() + " gps:"
				+ isAccessGPS() + " network:" + isAccessNetwork() + " sdcard:"
				+ isAccessSDCard() + " boot_startup:" + isBootStartUp();
	}
	
	/**
	 * Uses the non-short-circuit | on booleans, so all three checks run; the result is the same as
	 * with ||. For example permissionBitmap 0x04 (call) makes this true.
	 */
	public boolean isHighRisk(){
		return isAccessSMS() | isAccessCall() | isAccessContact();
	}
	
	/**
	 * Network and SD card access do not count here; they only make an app low risk.
	 */
	public boolean isMiddleRisk(){
		return isAccessBlueTooth() | isAccessGPS() | isBootStartUp();
	}

	public boolean isLowRisk(){
		return isAccessNetwork() | isAccessSDCard();
	}
	
	public void setAccessBlueTooth() {
		permissionBitmap |= PERMISSION_ACCESS_BLUETOOTH;
	}
	
	public boolean isBootStartUp() {
		return (permissionBitmap & PERMISSION_BOOT_STARTUP) != 0;
	}

	public void setBootStartUp() {
		permissionBitmap |= PERMISSION_BOOT_STARTUP;
	}

	public boolean isAccessSMS() {
		return (permissionBitmap & PERMISSION_ACCESS_SMS) != 0;
	}

	public void setAccessSMS() {
		permissionBitmap |= PERMISSION_ACCESS_SMS;
	}

	public boolean isAccessCall() {
		return (permissionBitmap & PERMISSION_ACCESS_CALL) != 0;
	}

	public void setAccessCall() {
		permissionBitmap |= PERMISSION_ACCESS_CALL;
	}
	
	public boolean isAccessContact(){
		return (permissionBitmap & PERMISSION_ACCESS_CONTACT) != 0;		
	}
	
	public void setAccessContact(){
		permissionBitmap |= PERMISSION_ACCESS_CONTACT;
	}
	
	public boolean isAccessGPS(){
		return (permissionBitmap & PERMISSION_ACCESS_GPS) != 0;		
	}
	
	public void setAccessGPS(){
		permissionBitmap |= PERMISSION_ACCESS_GPS;
	}

	public boolean isAccessNetwork(){
		return (permissionBitmap & PERMISSION_ACCESS_NETWORK) != 0;		
	}
	
	public void setAccessNetwork(){
		permissionBitmap |= PERMISSION_ACCESS_NETWORK;
	}
	
	public boolean isAccessSDCard(){
		return (permissionBitmap & PERMISSION_ACCESS_SDCARD) != 0;		
	}
	
	public void setAccessSDCard(){
		permissionBitmap |= PERMISSION_ACCESS_SDCARD;
	}
	
	/**
	 * Returns null when there is no icon, otherwise PNG bytes; the quality of 80 has no effect on
	 * lossless PNG.
	 */
	public byte[] getBytesFromBitmap(){
		byte[] icon = null;
		if(bitmap == null){
			return icon;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
			icon = baos.toByteArray();
		} finally{
			try {
				baos.close();
			} catch (IOException e) {
			}
		}

		return icon;
	}
	
	/**
	 * A null stream returns null without calling BitmapUtil.
	 */
	public static Bitmap getBitmap(InputStream istream){
		if(istream != null){
			return BitmapUtil.getCompressDrawableFromInputStream(istream, 36); 
		}
		return null;
	}
	
	/**
	 * Built from packageName alone to stay consistent with equals; a null package name hashes to
	 * 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((packageName == null) ? 0 : packageName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a SuperAppInfo even
		// with the same package.
		if (getClass() != obj.getClass())
			return false;
		SuperAppInfo other = (SuperAppInfo) obj;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		return true;
	}

}
