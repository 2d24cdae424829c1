// Stand-in for the Madhouse SDK's banner view (com.madhouse.android.ads.AdView), which is not
// available here. A plain empty view: it shows and loads nothing.
package com.madhouse.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	/**
	 * Only context, attrs and style reach View; the ad id, refresh interval and test mode are
	 * ignored, where the SDK's view uses them for its requests.
	 */
	public AdView(Context context, AttributeSet attrs, int defStyle, String adId, int refreshInterval, boolean testMode) {
		super(context, attrs, defStyle);
	}

	/**
	 * Takes no height, as an empty banner, so the screen's own views keep their room.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}
}
