/*
 * Value holder for one malware report, sent inside SubmitSuspectItemRequest; all five values are
 * fixed by the constructor and there are no setters.
 */
package com.galmera.rpc.security.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A package the user reports as malware: the reason given, the phone's language and IMEI, and
 * when it was reported.
 */
public class SuspectItem implements Serializable{
	private static final long serialVersionUID = -5396267813401450029L;
	private String packageName;
	private String reason;
	private String language;
	private String imei;
	private Date date;
	
	/**
	 * Keeps the given Date object itself, so a caller that changes it later changes the report
	 * too; nulls are stored as they come.
	 */
	public SuspectItem(String packageName, String reason, String language, String imei, Date date){
		this.packageName = packageName;
		this.reason = reason;
		this.language = language;
		this.imei = imei;
		this.date = date;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public String getReason(){
		return reason;
	}
	
	public String getLanguage(){
		return language;
	}
	
	public String getImei(){
		return imei;
	}
	
	public Date getDate(){
		return date;
	}
}
