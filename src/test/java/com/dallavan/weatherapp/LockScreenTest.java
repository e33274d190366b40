/*
 * Robolectric tests of the three lock screens. WLockScreenActivity1 starts on screen off once the
 * drawer switch is on, WLockScreenActivity is opened by intent, and LockScreenService is started
 * as a service. Each one adds a window above the application windows; overlay() finds that window
 * through the shadow window manager. The tests check its weather and clock, then check that a
 * swipe of its button, an incoming call or a destroy removes the window. For the activities, they
 * also check that the time-tick receiver is gone. DrawerTest.launchLoaded first loads the main
 * screen with Paris, which the lock screens then show.
 */
package com.dallavan.weatherapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.services.LockScreenService;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dallavan.weatherapp.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /** Job 8: screen off with the switch on shows WLockScreenActivity1; clock, refresh, swipe and call. */
    @Test
    public void screenOffShowsLockScreenOverOtherWindows() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = DrawerTest.launchLoaded(host).get();
        Application app = AppHost.app();
        // Clearing the queue lets the next check see only what the screen-off broadcast starts.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        // While the switch is still off, screen off must start no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        main.findViewById(R.id.switch_lockscreen).performClick();
        WLockScreenActivity1 lock = screenOff(host).get();
        // Waits for a non-application window whose header temperature is filled with a number.
        final View overlay = overlay(host, R.id.tv_header_temp);
        assertEquals("Paris", text(overlay, R.id.tv_name_location_lockscreen));
        assertTrue(text(overlay, R.id.tv_header_temp).matches("-?\\d+"));
        assertTrue(text(overlay, R.id.tv_header_status).length() > 0);

        TextView clock = (TextView) overlay.findViewById(R.id.tv_time);
        assertTrue(clock.getText().toString().matches("\\d\\d : \\d\\d"));
        // The clock is emptied so that only the time-tick broadcast can put a time back; the old
        // text would otherwise pass.
        clock.setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        host.idle();
        assertTrue(clock.getText().toString().matches("\\d\\d : \\d\\d"));

        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) overlay.findViewById(R.id.container);
        // Pulling starts a refresh, which must show at once and end once the reload is done.
        RefreshTest.pull(overlay);
        assertTrue(refresh.isRefreshing());
        host.waitFor("lock screen reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });

        swipe(overlay);
        assertFalse(windows().contains(overlay));
        // The swipe must both remove the window and finish the activity.
        assertTrue(lock.isFinishing());

        // A second screen off builds a new activity, whose call-state listener must also dismiss
        // it.
        lock = screenOff(host).get();
        View overlay2 = overlay(host, R.id.tv_header_temp);
        ring(lock);
        host.idle();
        assertFalse(windows().contains(overlay2));
        assertTrue(lock.isFinishing());

        // destroyed without a dismissal, it takes its window and listeners along
        ActivityController<WLockScreenActivity1> third = screenOff(host);
        View overlay3 = overlay(host, R.id.tv_header_temp);
        // Only destroy is called: no swipe and no call.
        third.destroy();
        assertFalse(windows().contains(overlay3));
        assertFalse(receives(Intent.ACTION_TIME_TICK));
    }

    /** Job 9: WLockScreenActivity by intent: clock with compact weather, then the details. */
    @Test
    public void lockScreenActivityShowsTwoPages() throws Exception {
        AppHost host = new AppHost();
        DrawerTest.launchLoaded(host);
        // setup takes the activity from create through resume, as a launch by intent would.
        ActivityController<WLockScreenActivity> lock = Robolectric.buildActivity(WLockScreenActivity.class,
                new Intent(AppHost.app(), WLockScreenActivity.class)).setup();
        assertTwoPages(host);

        // destroyed without a dismissal, it takes its window and listeners along
        lock.destroy();
        assertFalse(lockShown());
        assertFalse(receives(Intent.ACTION_TIME_TICK));
    }

    /** Job 10: LockScreenService by intent shows the two pages; the swipe button and a call stop it. */
    @Test
    public void lockScreenServiceShowsOverlayUntilSwipedOrCalled() throws Exception {
        AppHost host = new AppHost();
        DrawerTest.launchLoaded(host);
        // With overlays allowed, the service gets past its permission check and shows its window.
        ShadowSettings.setCanDrawOverlays(true);
        startLockService(host);
        View overlay = assertTwoPages(host);
        // a swipe while weather results wait on the main thread
        HashMap<String, String> weather = new HashMap<>();
        weather.put("icon_url", "http://127.0.0.1/icons/clear.gif");
        // The result is handed to the service directly, so it is still waiting on the main thread
        // when the swipe arrives.
        host.lockScreenService.onCurrentWeatherLoaded(weather, 0);
        swipe(overlay);
        // Idling runs the waiting result after the swipe; the service must still be stopped and
        // its window gone.
        host.idle();
        assertTrue(shadowOf(host.lockScreenService).isStoppedBySelf());
        assertFalse(lockShown());

        host.lockScreenService = null;
        startLockService(host);
        ring(host.lockScreenService);
        host.idle();
        assertTrue(shadowOf(host.lockScreenService).isStoppedBySelf());
        assertFalse(lockShown());
    }

    /** Job 10: with no saved place it stops; without the overlay permission it opens that setting. */
    @Test
    public void lockScreenServiceStopsWithoutPlaceOrPermission() throws Exception {
        AppHost host = new AppHost();
        ShadowSettings.setCanDrawOverlays(true);
        startLockService(host);
        // No place has been saved yet, so the service stops itself without showing anything.
        assertTrue(shadowOf(host.lockScreenService).isStoppedBySelf());
        assertFalse(lockShown());

        // launchLoaded saves a place, so only the missing permission stops the next start.
        DrawerTest.launchLoaded(host);
        ShadowSettings.setCanDrawOverlays(false);
        host.lockScreenService = null;
        // Clearing the queue lets the next read find the intent for the permission setting.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        startLockService(host);
        Intent settings = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The setting is opened for this app only, through a "package:" URI.
        assertEquals("package:" + AppHost.app().getPackageName(), settings.getDataString());
        assertTrue(shadowOf(host.lockScreenService).isStoppedBySelf());
        assertFalse(lockShown());

        // granted, the next start shows the lock screen
        ShadowSettings.setCanDrawOverlays(true);
        host.lockScreenService = null;
        startLockService(host);
        assertTrue(lockShown());
    }

    /**
     * Robolectric only records started intents, so the recorded one is checked as
     * WLockScreenActivity1 and then built and set up here.
     */
    private static ActivityController<WLockScreenActivity1> screenOff(AppHost host) {
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WLockScreenActivity1.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(WLockScreenActivity1.class, started).setup();
    }

    /** Whether a receiver for the action is registered. */
    static boolean receives(String action) {
        // Scans every receiver registered on the application for a filter that names the action.
        for (ShadowApplication.Wrapper wrapper : shadowOf(AppHost.app()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    private static void startLockService(AppHost host) {
        AppHost.app().startService(new Intent(AppHost.app(), LockScreenService.class));
        host.idle();
    }

    /**
     * A window holding a swipe_btn view counts as a lock screen being shown.
     */
    private static boolean lockShown() {
        for (View view : windows()) {
            if (view.findViewById(R.id.swipe_btn) != null) {
                return true;
            }
        }
        return false;
    }

    /** Checks the two pages of WLockScreenActivity and LockScreenService once their weather is in. */
    private static View assertTwoPages(AppHost host) throws Exception {
        // Waits for the window whose tv_temp shows a number before reading its pages.
        View overlay = overlay(host, R.id.tv_temp);
        ViewPager pager = (ViewPager) overlay.findViewById(R.id.view_pager);
        // The pager must hold exactly two pages, read below as children 0 and 1.
        assertEquals(2, pager.getAdapter().getCount());
        final View page0 = pager.getChildAt(0);
        final View page1 = pager.getChildAt(1);
        host.waitFor("both pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Page 0 is ready when it names Paris. Page 1 is ready when its sunrise holds a
                // time and its daily list has an adapter.
                return text(page0, R.id.tv_location).equals("Paris") && text(page1, R.id.tv_sunrise).contains(":")
                        && ((RecyclerView) page1.findViewById(R.id.rv_weather_daily)).getAdapter() != null;
            }
        });
        assertTrue(text(page0, R.id.tv_time).matches("\\d\\d : \\d\\d"));
        assertTrue(text(page0, R.id.tv_date).length() > 0);
        assertTrue(text(page0, R.id.tv_temp).matches("-?\\d+"));
        assertTrue(text(page0, R.id.tv_max_temp).matches("-?\\d+°"));
        assertTrue(text(page0, R.id.tv_wea_status).length() > 0);
        assertTrue(text(page1, R.id.tv_humidity).matches("\\d+%"));
        assertEquals(24, ((RecyclerView) page1.findViewById(R.id.rv_weather_hourly)).getAdapter().getItemCount());
        assertEquals(7, ((RecyclerView) page1.findViewById(R.id.rv_weather_daily)).getAdapter().getItemCount());
        return overlay;
    }

    private static List<View> windows() {
        // The shadow of the window service lists every view added as a window, the overlay
        // included.
        ShadowWindowManagerImpl shadow = Shadow.extract(AppHost.app().getSystemService(Context.WINDOW_SERVICE));
        return shadow.getViews();
    }

    /** Waits for the overlay window (not an activity's) whose temperature view is filled. */
    private static View overlay(AppHost host, final int tempId) throws Exception {
        final View[] found = new View[1];
        host.waitFor("lock screen weather", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (View view : windows()) {
                    // Types up to LAST_APPLICATION_WINDOW belong to activity windows, so only
                    // windows above them are taken.
                    int type = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
                    TextView temp = (TextView) view.findViewById(tempId);
                    // The temperature must be an integer, so an empty view keeps the loop waiting.
                    if (type > WindowManager.LayoutParams.LAST_APPLICATION_WINDOW && temp != null
                            && temp.getText().toString().matches("-?\\d+")) {
                        found[0] = view;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Drags the swipe button's thumb from its left end through the right end. */
    private static void swipe(View overlay) {
        View button = overlay.findViewById(R.id.swipe_btn);
        long time = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        // Each row is an action and an x position, all at height y. Down is at x = y, half the
        // height in from the left edge. For a 400x80 button the thumb goes down at (40,40), moves
        // to (200,40) and (400,40), and is released at (400,40).
        float[][] moves = {{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, button.getWidth() / 2f},
                {MotionEvent.ACTION_MOVE, button.getWidth()}, {MotionEvent.ACTION_UP, button.getWidth()}};
        for (float[] move : moves) {
            // Every event uses the same down and event time. The action is stored as a float and
            // cast back to int.
            button.dispatchTouchEvent(MotionEvent.obtain(time, time, (int) move[0], move[1], y, 0));
        }
    }

    /** An incoming call, for the phone state listener that the component registered. */
    private static void ring(Context component) {
        // Setting the call state on the shadow telephony manager notifies the listeners registered
        // there with CALL_STATE_RINGING.
        TelephonyManager telephony = (TelephonyManager) component.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }
}
