/*
 * Value holder for one entry of the service's malware list, received in GetVirusItemsResponse; its
 * fields are set by the constructor and have no setters.
 */
package com.galmera.rpc.security.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A package the service lists as malware, with its description and the time it was listed.
 */
public class VirusItem implements Serializable{
	private static final long serialVersionUID = -4764913593815137028L;
	private String packageName;
	private String desc;
	private Date addTime;
	
	public VirusItem(String packageName, String desc, Date addTime){
		this.packageName = packageName;
		this.desc = desc;
		this.addTime = addTime;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public String getDesc(){
		return desc;
	}
	
	public Date getAddTime(){
		return addTime;
	}
}
