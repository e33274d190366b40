/*
 * Keeps one process-wide SharedPreferences handle, the app-private file weather_prefs, behind the
 * static initialize and getInstance. initialize must run first, or getInstance returns null and
 * callers such as the WeatherUtils storage methods fail. Every put uses apply, so the new value is
 * readable at once while the write to disk happens in the background.
 */
package com.dallavan.weatherapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton wrapper over the app's SharedPreferences.
 */
public class Preferences {

    private static final String PREFS_NAME = "weather_prefs";

    private static Preferences instance;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // The application context is taken so the singleton never holds on to an activity passed
        // in by a caller.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance when there is none yet, or always when overwrite is true.
     */
    public static void initialize(Context context, boolean overwrite) {
        // With overwrite true a new instance replaces the old one. It opens the same file name, so
        // it sees the values already stored.
        if (instance == null || overwrite) {
            instance = new Preferences(context);
        }
    }

    public static Preferences getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
