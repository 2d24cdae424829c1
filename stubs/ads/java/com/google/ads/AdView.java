// Stand-in for the AdMob SDK's banner view (com.google.ads.AdView), which is not available here.
// A plain empty view: it shows and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * The size and ad unit id are ignored, where the SDK's view uses them to request its banner.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	/**
	 * Loads nothing.
	 */
	public void loadAd(AdRequest request) {
	}

	/**
	 * Takes no height, as an empty banner, so the screen's own views keep their room.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}
}
