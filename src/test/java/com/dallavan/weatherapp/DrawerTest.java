/*
 * Tests the main screen's drawer items and the order in which back handles things. The
 * package-visible helpers tab and launchLoaded are also used from ControlsTest. launchLoaded
 * starts the server and polls until tab 0 has a view, a stopped spinner and a header temperature.
 * drawerOpen advances the drawer's slide by calling computeScroll and idling the main looper in 16
 * ms steps. The first test checks the home, rate, more-apps and share items. The second checks
 * that back first closes the drawer, then shows the rate prompt, and on a later launch shows the
 * exit dialog.
 */
package com.dallavan.weatherapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.forecast.WeatherTabFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (the drawer's items) and 13 (back on the main screen). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** The tab fragment of the given index in the main screen's pager. */
    static WeatherTabFragment tab(MainActivity activity, int index) {
        // The pager's tabs are child fragments of whatever sits in main_container. They are
        // matched by their EXTRA_TAB_INDEX argument, not by list position, and a tab that has not
        // been created yet yields null.
        Fragment store = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment f : store.getChildFragmentManager().getFragments()) {
            if (f instanceof WeatherTabFragment && f.getArguments().getInt("EXTRA_TAB_INDEX") == index) {
                return (WeatherTabFragment) f;
            }
        }
        return null;
    }

    /** Launches the main screen and waits until tab 0 shows its weather and its spinner stops. */
    static ActivityController<MainActivity> launchLoaded(AppHost host) throws Exception {
        AppHost.startServer();
        ActivityController<MainActivity> controller = host.launchMain();
        final MainActivity activity = controller.get();
        host.waitFor("tab 0 weather", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                WeatherTabFragment tab = tab(activity, 0);
                // Each clause guards the next: the tab may not exist yet, then its view may not be
                // created yet. The spinner must also have stopped, so callers start from a settled
                // screen.
                return tab != null && tab.getView() != null && !tab.getSwipeRefresh().isRefreshing()
                        && ((TextView) tab.getView().findViewById(R.id.tv_header_temp)).getText().length() > 0;
            }
        });
        return controller;
    }

    private static void openDrawer(MainActivity activity) {
        activity.openNavigationDrawer();
        assertTrue(drawerOpen(activity));
    }

    /** Runs the drawer's slide to its end (frames call computeScroll, as drawing does) and tells whether it is open. */
    private static boolean drawerOpen(MainActivity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer);
        // Sixty 16 ms steps give about a second of looper time for the slide to finish. Calling
        // computeScroll stands in for the drawing passes that would otherwise drive it.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void drawerItemsReloadAndSendTheirIntents() throws Exception {
        AppHost host = new AppHost();
        // Two saved places give the pager a second tab, so the home item's jump back to index 0
        // can be observed.
        WeatherUtils.saveLocations(Arrays.asList(new ItemWeatherLocation("Paris", 48.8566, 2.3522),
                new ItemWeatherLocation("London", 51.5074, -0.1278)));
        final MainActivity activity = launchLoaded(host).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager_locations);
        pager.setCurrentItem(1);
        host.idle();

        openDrawer(activity);
        activity.findViewById(R.id.nav_home).performClick();
        assertEquals(0, pager.getCurrentItem());
        // A spinner right after the click shows that home also reloads tab 0, not only switches
        // the page.
        assertTrue("tab 0 reloads", tab(activity, 0).getSwipeRefresh().isRefreshing());
        host.waitFor("tab 0 reloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !tab(activity, 0).getSwipeRefresh().isRefreshing();
            }
        });
        // drawerOpen lets the closing slide finish first, so this checks that home also shut the
        // drawer.
        assertFalse(drawerOpen(activity));

        // Drains the intents started during the launch, so the next read returns the one the rate
        // item sends.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the launch started
        }
        activity.findViewById(R.id.nav_rate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.weatherteam.rainforecast", rate.getDataString());

        activity.findViewById(R.id.nav_more_apps).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString(), more.getDataString().startsWith("market://search?q=pub:"));

        activity.findViewById(R.id.nav_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and is read back from its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.weatherteam.rainforecast"));
    }

    @Test
    public void backClosesDrawerThenRatePromptThenExitDialog() throws Exception {
        ActivityController<MainActivity> controller = launchLoaded(new AppHost());
        MainActivity activity = controller.get();
        openDrawer(activity);
        activity.onBackPressed();
        assertFalse(drawerOpen(activity));
        // The first back only closes the drawer and shows no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // start() in onCreate made the rate prompt due at once
        activity.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("rate prompt", rate != null && rate.isShowing());
        // Declining the prompt finishes the activity; idling runs any work the click posted.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The first activity is torn down before a new one is launched for the second half.
        controller.pause().stop().destroy();

        // once answered the prompt is no longer due: back offers the exit dialog
        activity = launchLoaded(new AppHost()).get();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first commits the fragment transaction, so the exit dialog can be found by its
        // tag.
        DialogFragment exit = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CrsDialogFragment");
        assertTrue("exit dialog", exit != null && exit.getDialog().isShowing());
        // Showing the exit dialog does not finish the activity; only its positive button does.
        assertFalse(activity.isFinishing());
        ((android.support.v7.app.AlertDialog) exit.getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
