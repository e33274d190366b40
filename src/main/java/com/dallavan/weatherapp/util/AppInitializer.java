/*
 * Initializes Preferences, then copies each of the three unit options into WeatherUtils, using
 * true for any option not yet saved.
 */
package com.dallavan.weatherapp.util;

import android.content.Context;

/**
 * Start-up work: preferences and the saved unit options.
 */
public class AppInitializer {

    private static final String[] UNIT_OPTIONS = {
            "EXTRA_OPTION_TEMPERATURE", "EXTRA_OPTION_DISTANCE", "EXTRA_OPTION_TIME_FORMAT"};

    public static void init(Context context) {
        // Must come first, because the loop reads through Preferences.getInstance().
        Preferences.initialize(context, true);
        for (String key : UNIT_OPTIONS) {
            WeatherUtils.setOption(key, Preferences.getInstance().getBoolean(key, true));
        }
    }
}
