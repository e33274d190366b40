package com.dallavan.weatherapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.Preferences;

/**
 * Registered by {@link WeatherService} for screen on and off while the service lives. When the
 * screen goes off and the lock screen option is on, it asks the service to show the lock screen.
 */
public class ScreenReceiver extends BroadcastReceiver {
    private static final String TAG = ScreenReceiver.class.getSimpleName();

    private final Context context;

    public ScreenReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        AppLog.debug(TAG, "onReceive " + intent.getAction());
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                && Preferences.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false)) {
            // No "tab_index" extra: the service then launches the lock screen activity.
            Intent serviceIntent = new Intent(context, WeatherService.class);
            serviceIntent.setAction(WeatherService.LOCK_SCREEN_ACTION);
            context.startService(serviceIntent);
        }
    }
}
