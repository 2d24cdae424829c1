package com.galmera.util;

import java.util.Random;

public class AdmobUtil {

	
	/**
	 * One generator shared by all three getters, seeded from the clock, so each call's pick
	 * depends on earlier calls from any getter.
	 */
	private static final Random random = new Random( System.currentTimeMillis() );
	
	/**
	 * Return an id that can be used as an admob publisher id
	 * @return id that can be used as an admob publisher id
	 */
	public static String getSecurityId(){
		
		String[] securityIds = { "SECURITY_PUBLISHER_ID_1", "SECURITY_PUBLISHER_ID_2", "SECURITY_PUBLISHER_ID_3" };
		// nextInt(3) returns 0, 1 or 2, so each id is equally likely and the index always stays
		// within the array.
		int index = random.nextInt( securityIds.length );
		
		return securityIds[index];
	}
	
	
	/**
	 * Return an id that can be used as an admob publisher id
	 * @return id that can be used as an admob publisher id
	 */
	public static String getSPCId(){
		
		String[] spcIds = { "SPC_PUBLISHER_ID_1", "SPC_PUBLISHER_ID_2", 
                "SPC_PUBLISHER_ID_3" };
		int index = random.nextInt( spcIds.length );
		
		return spcIds[index];
		
		
	}
	/**
	 * Return an id that can be used as an admob publisher id
	 * @return id that can be used as an admob publisher id
	 */
	public static String getSSFId(){
		
		String[] ssfIds = { "SSF_PUBLISHER_ID_1", "SSF_PUBLISHER_ID_2", "SSF_PUBLISHER_ID_3" };
		int index = random.nextInt( ssfIds.length );
		return ssfIds[index];
		
	}
	
}
