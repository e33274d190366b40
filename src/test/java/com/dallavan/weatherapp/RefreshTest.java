package com.dallavan.weatherapp;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static com.dallavan.weatherapp.LaunchTest.fix;
import static com.dallavan.weatherapp.LaunchTest.refreshing;
import static com.dallavan.weatherapp.LaunchTest.tab;
import static com.dallavan.weatherapp.LaunchTest.waitForPlace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /** Job 2: a pull on tab 0 reloads it and asks for a new fix; on tab 1 it reloads its place. */
    @Test
    public void pullToRefreshReloadsTheTab() throws Exception {
        AppHost.startServer();
        WeatherUtils.saveLocations(Arrays.asList(new ItemWeatherLocation("Paris", 48.8566, 2.3522),
                new ItemWeatherLocation("Tokyo", 35.6762, 139.6503)));
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain().get();
        waitForPlace(host, activity, "Paris", "Europe/Paris");
        // job 1: a fix elsewhere names that place, saves it and shows its weather; it also ends
        // the location updates: the next fix only comes when asked for
        fix(51.5, -0.1);
        waitForPlace(host, activity, "London", "Europe/London");
        assertEquals("London", WeatherUtils.getSavedLocations().get(0).getName());
        pull(tab(activity, 0));
        assertTrue(refreshing(tab(activity, 0)));
        // the reload looks the place up again, then the new fix names it
        waitForPlace(host, activity, "Paris", "Europe/Paris");
        fix(-33.9, 151.2);
        waitForPlace(host, activity, "Sydney", "Australia/Sydney");

        View other = tab(activity, 1);
        LaunchTest.waitForLoad(host, other, null);
        TextView temp = (TextView) other.findViewById(R.id.tv_header_temp);
        temp.setText("");
        pull(other);
        LaunchTest.waitForLoad(host, other, temp);
    }

    /**
     * Pulls the tab's content down and lets go. Robolectric runs the spinner's animation but does
     * not call View.onAnimationEnd, where SwipeRefreshLayout tells its listener: that is done here.
     */
    static void pull(View tab) {
        View layout = tab.findViewById(R.id.container);
        long time = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 80},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}};
        for (int[] move : moves) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, move[0], 100, move[1], 0));
        }
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }
}
