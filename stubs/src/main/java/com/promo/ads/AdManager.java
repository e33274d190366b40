/*
 * Stand-in for the interstitial ad manager of an outside promotion/ad library. Ads are not
 * rebuilt: it keeps the settings it is given, logs on load and show, and shows nothing.
 */
package com.promo.ads;

import android.content.Context;
import android.util.Log;

/**
 * Interstitial ad stand-in: builder-style settings, load() and show() only log.
 */
public class AdManager {

    private static final String TAG = "PromoAdManager";

    private final Context context;
    private boolean enabled = false;
    private String adUnitId = null;
    private boolean showOnLoad = false;

    private AdManager(Context context) {
        this.context = context;
    }

    public static AdManager with(Context context) {
        return new AdManager(context);
    }

    public AdManager setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public AdManager setShowOnLoad(boolean showOnLoad) {
        this.showOnLoad = showOnLoad;
        return this;
    }

    /**
     * Logs the request; no ad is loaded.
     */
    public void load() {
        Log.d(TAG, "load: enabled=" + enabled + ", adUnitId=" + adUnitId + ", showOnLoad=" + showOnLoad);
    }

    /**
     * Logs the request; nothing is shown.
     */
    public void show() {
        Log.d(TAG, "show: enabled=" + enabled + ", adUnitId=" + adUnitId);
    }
}
