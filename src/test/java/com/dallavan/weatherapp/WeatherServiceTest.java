package com.dallavan.weatherapp;

import android.content.Intent;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.util.Preferences;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dallavan.weatherapp.AppHost.app;
import static com.dallavan.weatherapp.LaunchTest.fix;
import static com.dallavan.weatherapp.LaunchTest.tab;
import static com.dallavan.weatherapp.LaunchTest.waitForPlace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    /**
     * Job 15: the lock screen action shows WLockScreenActivity1, or with tab_index 0 reloads tab 0
     * as the widget and main app actions do; the location update action asks for a new fix; the screen
     * receiver lives as long as the service.
     */
    @Test
    public void startActionsAndScreenReceiver() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain().get();
        waitForPlace(host, activity, "Paris", "Europe/Paris");
        start(host, WeatherService.LOCK_SCREEN_ACTION, -1);
        assertEquals(WLockScreenActivity1.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        TextView temp = (TextView) tab(activity, 0).findViewById(R.id.tv_header_temp);
        for (String action : new String[] {WeatherService.LOCK_SCREEN_ACTION, WeatherService.WIDGET_ACTION, WeatherService.MAIN_APP_ACTION}) {
            temp.setText("");
            start(host, action, 0);
            LaunchTest.waitForLoad(host, tab(activity, 0), temp);
        }
        assertNull(shadowOf(app()).getNextStartedActivity());

        // a fix ends the location updates: the next one only comes when asked for
        fix(51.5, -0.1);
        waitForPlace(host, activity, "London", "Europe/London");
        start(host, WeatherService.LOCATION_UPDATE_ACTION, -1);
        fix(40.7, -74.0);
        waitForPlace(host, activity, "New York", "America/New_York");

        Preferences.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", true);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        assertEquals(WLockScreenActivity1.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        host.weatherService.onDestroy();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Starts WeatherService with the action, and the tab_index unless it is -1. */
    private static void start(AppHost host, String action, int tabIndex) {
        Intent intent = new Intent(app(), WeatherService.class).setAction(action);
        if (tabIndex != -1) {
            intent.putExtra("tab_index", tabIndex);
        }
        app().startService(intent);
        host.idle();
    }
}
