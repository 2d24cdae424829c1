/*
 * Places a banner ad into the activity's all_ad layout and picks the ad network from the device
 * locale. init must run before initAd, because ZH_LOCAL starts false and every activity would
 * otherwise get the AdMob banner.
 */
package com.galmera.security2.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.madhouse.android.ads.AdView;
import com.galmera.security2.R;
import com.galmera.util.AdmobUtil;

public class AdMgr {

    /**
     * Static flag shared by all activities; true only when the configured locale's country is CN.
     */
    public static boolean ZH_LOCAL = false;

    public static void init(Context ctx) {
        // Only the country code counts, so zh_TW gives false while en_CN gives true.
        ZH_LOCAL = "CN".equals(ctx.getResources().getConfiguration().locale.getCountry());
    }

    public static void initAd(Activity activity) {
        if (ZH_LOCAL) {
            AdView ad = new AdView(activity, null, 0, "YOUR_MADHOUSE_AD_ID", 60, false);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ad.setLayoutParams(params);
            RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.all_ad);
            // In an activity without an all_ad view the ad view is built but never added.
            if (layout != null) {
                layout.addView(ad);
            }
        } else {
            showAdmob(activity);
        }
    }

    private static void showAdmob(Activity activity) {
        RelativeLayout layout = (RelativeLayout)activity.findViewById(R.id.all_ad);
        if (layout == null) {
            return;
        }
        com.google.ads.AdView adView = new com.google.ads.AdView(activity, AdSize.BANNER, AdmobUtil.getSecurityId());
        layout.addView(adView);
        // The view is added to the layout first, and each call loads with a fresh request.
        adView.loadAd(new AdRequest());
    }
}
