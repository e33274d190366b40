/*
 * Reports whether this app's notifications are allowed, through the support library's
 * NotificationManagerCompat.
 */
package com.dallavan.weatherapp.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationHelper {

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
