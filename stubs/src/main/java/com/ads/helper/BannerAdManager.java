/*
 * Stand-in for the banner ad helper of an outside ad library. Ads are not rebuilt: it keeps the
 * settings it is given, logs on load and leaves the holder empty.
 */
package com.ads.helper;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

/**
 * Banner loader stand-in: builder-style settings, load() only logs.
 */
public class BannerAdManager {

    private static final String TAG = "BannerAdManager";

    private final Context context;
    private final ViewGroup holder;
    private String adUnitId = null;
    private AdSize adSize = null;

    private BannerAdManager(Context context, ViewGroup holder) {
        this.context = context;
        this.holder = holder;
    }

    public static BannerAdManager create(Context context, ViewGroup holder) {
        return new BannerAdManager(context, holder);
    }

    public BannerAdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public BannerAdManager setAdSize(AdSize adSize) {
        this.adSize = adSize;
        return this;
    }

    /**
     * Logs the request; the holder stays empty.
     */
    public void load() {
        Log.d(TAG, "load: adUnitId=" + adUnitId + ", adSize=" + adSize + ", holder=" + holder);
    }
}
