package com.dallavan.weatherapp.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/**
 * Shows a plain message dialog with an OK button.
 */
public class MessageHelper {

    public static void show(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
