/*
 * Robolectric tests of how the main screen starts. With the local server up, tab 0 fills with the
 * weather for Paris. With no network, the app asks for the network settings. A second start with
 * the server down shows the same values as the first. The store page opens only once. Each test
 * starts the app through AppHost and polls with waitForPlace or waitForLoad, both built on
 * AppHost.waitFor, before it reads any view. The static helpers at the end are also imported by
 * the other test classes of the package.
 */
package com.dallavan.weatherapp;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.util.Preferences;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static com.dallavan.weatherapp.AppHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes views draw real pixels, which the screenshot in the first test needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    /** Job 1: with no fix, tab 0 shows the weather of the place service's own place. */
    @Test
    public void launchShowsWeatherOfCurrentPlace() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain().get();
        // The zone makes the expected header time Paris local time, so a match shows the place's
        // own zone reached the view.
        waitForPlace(host, activity, "Paris", "Europe/Paris");
        AppHost.screenshot(AppHost.content(activity), "launch");
        View tab = tab(activity, 0);
        assertTrue(text(tab, R.id.tv_header_temp).matches("-?\\d+"));
        assertEquals("°C", text(tab, R.id.tv_header_unittemp));
        assertTrue(text(tab, R.id.tv_header_status).length() > 0);
        // getCreatedFromResId gives the resource the icon drawable was made from; its entry name
        // must start with "ic_".
        int icon = shadowOf(((ImageView) tab.findViewById(R.id.iv_header_icon)).getDrawable()).getCreatedFromResId();
        assertTrue(activity.getResources().getResourceEntryName(icon).startsWith("ic_"));
        assertTrue(text(tab, R.id.tv_header_highlowtemp).matches("High -?\\d+°\\s+Low -?\\d+°"));
        assertTrue(text(tab, R.id.tv_wind).matches("\\w+ \\| \\d+ kph"));
        // The patterns follow the order of the footer's children, one per row; for example
        // "\\d+\\.\\d mm" accepts "0.4 mm" but not "0 mm".
        String[] rows = {"\\d+%", "\\d+\\.\\d mm", "-?\\d+°", "\\d+ mbar", "\\d+\\.\\d km"};
        ViewGroup info = (ViewGroup) tab.findViewById(R.id.ln_weather_footer_ext);
        for (int i = 0; i < rows.length; i++) {
            assertTrue(text(info.getChildAt(i), R.id.tv_information_ext_value).matches(rows[i]));
        }
        assertEquals(24, ((RecyclerView) tab.findViewById(R.id.rv_hourly)).getAdapter().getItemCount());
        assertEquals(7, ((RecyclerView) tab.findViewById(R.id.rv_daily)).getAdapter().getItemCount());
        // sunTimes joins the two times with a hyphen, so a value such as "6:41-21:58" matches;
        // hours may have one or two digits.
        assertTrue(sunTimes(tab).matches("\\d{1,2}:\\d\\d-\\d{1,2}:\\d\\d"));
    }

    /** Job 1: with no network the launch opens the network settings and the service says why. */
    @Test
    public void noNetworkOnLaunchAsksForNetworkSettings() throws Exception {
        // A null active network makes the app's connectivity check see no network at all.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = new AppHost().launchMain().get();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for a result, and the request code must be 117.
        assertEquals(117, prompt.requestCode);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, prompt.intent.getAction());
        assertEquals(activity.getString(R.string.please_connect_to_network), ShadowToast.getTextOfLatestToast());
    }

    /** The cache: a second start with the server down shows the weather of the first. */
    @Test
    public void secondStartWithServerDownShowsCachedWeather() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        ActivityController<MainActivity> first = host.launchMain();
        waitForPlace(host, first.get(), "Paris", "Europe/Paris");
        View tab = tab(first.get(), 0);
        // The three values are joined into one string, so a single assertEquals compares them all
        // after the restart.
        String shown = text(tab, R.id.tv_header_temp) + text(tab, R.id.tv_header_status) + sunTimes(tab);
        // The first activity is taken through its whole lifecycle, so the second launch is a fresh
        // activity that can only get its values from the cache.
        first.pause().stop().destroy();
        // With the server stopped, nothing shown on the second start can come from a new request.
        AppHost.stopServer();
        try {
            host = new AppHost();
            MainActivity again = host.launchMain().get();
            waitForPlace(host, again, "Paris", "Europe/Paris");
            tab = tab(again, 0);
            assertEquals(shown, text(tab, R.id.tv_header_temp) + text(tab, R.id.tv_header_status) + sunTimes(tab));
        } finally {
            // Restarting the server in finally leaves it running for later tests even when an
            // assertion fails.
            AppHost.startServer();
        }
    }

    /** Job 14: five seconds after the first start the store page opens and the flag is saved; not again. */
    @Test
    public void storePageOpensOncePerInstall() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        // The clock is read before the launch, so the delays below are measured from the start and
        // not from when loading finished.
        long start = SystemClock.uptimeMillis();
        ActivityController<MainActivity> first = host.launchMain();
        waitForPlace(host, first.get(), "Paris", "Europe/Paris");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idles up to 4000 ms after the start, one second short of the five-second mark; if
        // loading took 1500 ms of clock time, this idles 2500 ms.
        main.idleFor(Duration.ofMillis(start + 4000 - SystemClock.uptimeMillis()));
        waitForLoad(host, null, null);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Two more seconds reach about 6000 ms, past the five-second mark.
        main.idleFor(Duration.ofSeconds(2));
        // A one-element array lets the anonymous Callable hand the intent back, because captured
        // locals must be final.
        final Intent[] page = new Intent[1];
        host.waitFor("store page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity consumes the intent it returns, so the result is kept
                // here rather than read a second time.
                return (page[0] = shadowOf(app()).getNextStartedActivity()) != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());
        assertTrue(page[0].getDataString().endsWith("/store/apps/details?id=" + app().getPackageName()));
        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, page[0].getFlags());
        assertTrue(Preferences.getInstance().getBoolean("IndexUrlTask", false));

        // Preferences survive into the second launch, so the saved "IndexUrlTask" flag must keep
        // the page from opening again.
        first.pause().stop().destroy();
        host = new AppHost();
        host.launchMain();
        main.idleFor(Duration.ofSeconds(5));
        waitForLoad(host, null, null);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // ---- for the tests of the main screen ----

    static View tab(MainActivity activity, int index) {
        // The fragment in main_container holds one child fragment per tab, and each child carries
        // its position in the "EXTRA_TAB_INDEX" argument.
        Fragment store = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment tab : store.getChildFragmentManager().getFragments()) {
            if (tab.getArguments().getInt("EXTRA_TAB_INDEX") == index) {
                return tab.getView();
            }
        }
        // A missing tab fails the test with its index, not with a NullPointerException further on.
        throw new AssertionError("no tab " + index);
    }

    /**
     * Fails with a NullPointerException if the id is not under parent, or a ClassCastException if
     * the view is not a TextView.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The tab's SwipeRefreshLayout has the id container, and its spinner shows that a load is
     * still in progress.
     */
    static boolean refreshing(View tab) {
        return ((SwipeRefreshLayout) tab.findViewById(R.id.container)).isRefreshing();
    }

    /** The sunrise and sunset times of the tab's arc. */
    static String sunTimes(View tab) {
        View arc = tab.findViewById(R.id.cv_sunrise);
        // Reflection reads the arc view's startTime and endTime fields and joins them with a
        // hyphen.
        return ReflectionHelpers.getField(arc, "startTime") + "-" + ReflectionHelpers.getField(arc, "endTime");
    }

    /**
     * Builds a GPS location at the given coordinates, stamped with the current time, and feeds it
     * through the shadow location manager as a new fix.
     */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Waits until tab 0 is named after the place, has loaded, and shows the local time of its zone. */
    static void waitForPlace(AppHost host, final MainActivity activity, final String place, String zone)
            throws Exception {
        // Uses the header clock's pattern: weekday, day, month, then hour and minute with spaces
        // around the colon.
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM HH : mm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(zone));
        host.waitFor(place + " on tab 0", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout_locations);
                String time = text(tab(activity, 0), R.id.tv_header_time);
                long now = System.currentTimeMillis();
                // The time may equal the current minute or the one before, in case the header was
                // drawn just before the minute turned, for example at 14:05:59 and checked at
                // 14:06:00.
                return place.equals(String.valueOf(tabs.getTabAt(0).getText())) && !refreshing(tab(activity, 0))
                        && (time.equals(format.format(new Date(now))) || time.equals(format.format(new Date(now - 60000))));
            }
        });
    }

    /**
     * Waits until the tab's spinner (if a tab) has stopped, the view (if any) shows a text and no
     * task is running.
     */
    static void waitForLoad(AppHost host, final View tab, final TextView view) throws Exception {
        host.waitFor("load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An active count of zero on the AsyncTask pool means no background task is still
                // running.
                return (tab == null || !refreshing(tab)) && (view == null || view.length() > 0)
                        && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        });
        // Idling afterwards runs any results the finished tasks posted to the main thread before
        // the caller reads the views.
        host.idle();
    }
}
