/*
 * Keeps in-memory copies of three database tables, virus items keyed by package name, trusted
 * packages and whitelisted packages, behind the shared INSTANCE. Each collection is loaded on the
 * first query that needs it, and the requery methods rebuild it from SecurityDBHelper by clearing
 * the existing collection and refilling it from a cursor. The add, remove and update methods write
 * to the database as well as the cache, so both stay in step as long as changes go through this
 * class.
 */
package com.galmera.security2.db;

import android.database.Cursor;

import com.galmera.rpc.security.model.VirusItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class APPCacheManager {

	public static APPCacheManager INSTANCE = new APPCacheManager();
	
	/**
	 * Null means not loaded yet; isVirus and getVirusByPackageName rely on this to trigger the
	 * first load.
	 */
	protected HashMap<String, VirusItem> virus = null;
	
	protected HashSet<String> trustApps = null;
	
	protected HashSet<String> whiteListApps = null;
	
	protected APPCacheManager(){
		
	}
	
	/**
	 * A later row with the same package name replaces an earlier one in the map. The cursor is
	 * closed in finally even if building an item throws.
	 */
	public void requeryVirus(){
		if(virus != null){
			virus.clear();
		}else{
			virus = new HashMap<String, VirusItem>();
		}
		Cursor c = null;
		try{
			c = SecurityDBHelper.fetchVirusItemCursor();
			if(c.getCount() > 0){
				while(c.moveToNext()){
					VirusItem item = SecurityDBHelper.buildVirusItem(c);
					virus.put(item.getPackageName(), item);
				}
			}			
		}finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	public void requeryWhiteListApps(){
		if(whiteListApps != null){
			whiteListApps.clear();
		}else{
			whiteListApps = new HashSet<String>();
		}
		Cursor c = null;
		try{
			c = SecurityDBHelper.fetchWhiteListCursor();
			if(c.getCount() > 0){
				while (c.moveToNext()) {
					// Reads the package column by name, so column order in the whitelist table
					// does not matter here.
					String packageName = c.getString(c.getColumnIndex("package"));
					whiteListApps.add(packageName);
				}
			}
		}finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	public void requeryTrustApps(){
		if(trustApps != null){
			trustApps.clear();
		}else{
			trustApps = new HashSet<String>();
		}
		Cursor c = null;
		try{
			c = SecurityDBHelper.fetchTrustAppCursor();
			if(c.getCount() > 0){
				while (c.moveToNext()) {
					String packageName = c.getString(c.getColumnIndex("package"));
					trustApps.add(packageName);
				}
			}
		}finally{
			if(c != null){
				c.close();
			}
		}
	}
	
	
	public boolean isVirus(String packageName){
		if(virus == null){
			requeryVirus();
		}
		return virus.containsKey(packageName); 
	}
	
	public VirusItem getVirusByPackageName(String packageName){
		if(virus == null){
			requeryVirus();
		}
		return virus.get(packageName);
	}
	
	/**
	 * True if the package is in either the trust set or the whitelist; both are loaded on demand
	 * first.
	 */
	public  boolean isTrustApp(String packageName) {
		boolean res = false;
		if(trustApps == null){
			requeryTrustApps();
		}
		if(whiteListApps == null){
			requeryWhiteListApps();
		}
		
	    if(trustApps.contains(packageName)||whiteListApps.contains(packageName)){
	    	res = true;
	    }
		return res;
	}
	
	/**
	 * The database row is inserted only if absent, so repeated calls leave one row; the set
	 * ignores duplicates too.
	 */
	public void addTrustApp(String packageName) {
		if(trustApps == null){
			requeryTrustApps();
		}		
		trustApps.add(packageName);
		if(!SecurityDBHelper.isTrustAppExist(packageName)){
			SecurityDBHelper.addTrustApp(packageName);
		}
	}
	
	public void removeTrustApp(String packageName) {
		if(trustApps == null){
			requeryTrustApps();
		}
		trustApps.remove(packageName);
		SecurityDBHelper.deleteTrustAppByPackage(packageName);
	}
	
	/**
	 * A null list leaves database and cache untouched, while an empty list clears the table and
	 * then the cache. The cache is reloaded only after all writes.
	 */
	public void updateWhiteList(List<String> whiteList){
		if(whiteList != null){
			SecurityDBHelper.clearAllWhiteListItem();
			for(String item: whiteList){
				SecurityDBHelper.addWhiteListApp(item);
			}
			requeryWhiteListApps();
		}
	}
	
	/**
	 * Same pattern as updateWhiteList: table replaced, then the map reloaded from it.
	 */
	public void updateVirusList(List<VirusItem> virusList){
		if(virusList != null){
			SecurityDBHelper.clearAllVirusItem();
			for(VirusItem item: virusList){
				SecurityDBHelper.addVirus(item);
			}
			requeryVirus();
		}
	}

}
