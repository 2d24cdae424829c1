// Stand-in for the AdMob SDK's banner size (com.google.ads.AdSize); only the size AdMgr asks for.
package com.google.ads;

public class AdSize {
	/**
	 * Carries no width or height, unlike the SDK's 320 by 50 banner.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
