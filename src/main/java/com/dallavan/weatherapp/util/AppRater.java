/*
 * Shows a two-button rating dialog on the given activity. The positive button passes the activity
 * to WeatherUtils.rateApp, and the negative button only closes the dialog.
 */
package com.dallavan.weatherapp.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.weatherteam.rainforecast.R;

/**
 * Asks the user to rate the app; the positive button opens the store page.
 */
public class AppRater {

    /**
     * The activity must be able to show a window. It is final because the click callback captures
     * it.
     */
    public static void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.util_rate_message)
                .setPositiveButton(R.string.util_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WeatherUtils.rateApp(activity);
                    }
                })
                .setNegativeButton(R.string.util_rate_later, null)
                .show();
    }
}
