/*
 * Stand-in for the full-screen ad helper of an outside ad library. Ads are not rebuilt: it keeps
 * the settings it is given, logs on load and shows nothing.
 */
package com.ads.helper;

import android.content.Context;
import android.util.Log;

/**
 * Full-screen ad loader stand-in: builder-style settings, load() only logs.
 */
public class AdManager {

    private static final String TAG = "AdManager";

    private final Context context;
    private boolean enabled = false;
    private String adUnitId = null;
    private boolean showWhenLoaded = false;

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

    public AdManager setShowWhenLoaded(boolean showWhenLoaded) {
        this.showWhenLoaded = showWhenLoaded;
        return this;
    }

    /**
     * Logs the request; no ad is loaded or shown.
     */
    public void load() {
        Log.d(TAG, "load: enabled=" + enabled + ", adUnitId=" + adUnitId + ", showWhenLoaded=" + showWhenLoaded);
    }
}
