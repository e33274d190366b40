/*
 * Sends debug and info lines to android.util.Log, either under the fixed "WeatherApp" tag or under
 * a tag the caller passes in.
 */
package com.dallavan.weatherapp.util;

import android.util.Log;

/**
 * Thin wrapper over {@link Log} with the app's default tag.
 */
public class AppLog {

    private static final String TAG = "WeatherApp";

    public static void print(String message) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Logs the values joined with ", ".
     */
    public static void log(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            // StringBuilder.append prints null as "null", so log(1, null, "x") logs "1, null, x";
            // no arguments logs an empty line.
            builder.append(values[i]);
        }
        Log.d(TAG, builder.toString());
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
