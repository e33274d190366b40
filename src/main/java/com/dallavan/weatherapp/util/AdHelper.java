package com.dallavan.weatherapp.util;

import android.content.Context;
import android.widget.FrameLayout;

import com.ads.helper.BannerAdManager;
import com.weatherteam.rainforecast.R;

/**
 * Loads a native ad into a holder.
 */
public class AdHelper {

    /**
     * @param first   whether this network is tried first (the stand-in has a single network)
     * @param admob   whether the AdMob network is chosen (the stand-in has a single network)
     * @param enabled nothing is loaded when false
     */
    public static void loadNativeAd(Context context, FrameLayout holder, boolean first, boolean admob, boolean enabled) {
        if (!enabled || holder == null) {
            return;
        }
        BannerAdManager.create(context, holder)
                .setAdUnitId(context.getString(R.string.native_advanced_admob))
                .load();
    }
}
