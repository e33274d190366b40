/*
 * Robolectric test of the drawer's notification switch. Turning the switch off removes
 * notification 1234. While notifications are blocked, turning it on leaves it off, saves false and
 * shows a toast. Once they are allowed again, the weather service posts the notification and stays
 * in the foreground. The test inflates the notification's view to check its contents and clicks
 * its sync button to get a new notification. waitForNotification polls until id 1234 holds a
 * notification other than the one given.
 */
package com.dallavan.weatherapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.dallavan.weatherapp.util.Preferences;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.dallavan.weatherapp.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Job 6: the drawer's switch gives the ongoing weather notification, whose reload button
     * reloads; blocked notifications turn the switch off with a toast.
     */
    @Test
    public void notificationSwitchShowsOngoingWeather() throws Exception {
        AppHost host = new AppHost();
        MainActivity main = DrawerTest.launchLoaded(host).get();
        final ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
        Switch toggle = (Switch) main.findViewById(R.id.switch_notification);
        // The switch starts on after launchLoaded, so this click turns the notification off.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        host.waitFor("notification removed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.getNotification(1234) == null;
            }
        });

        notifications.setNotificationsEnabled(false);
        toggle.performClick();
        assertFalse(toggle.isChecked());
        // The default is true, so reading false shows that false was actually stored.
        assertFalse(Preferences.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", true));
        assertEquals(main.getString(R.string.require_enable_notification), ShadowToast.getTextOfLatestToast());

        notifications.setNotificationsEnabled(true);
        toggle.performClick();
        assertTrue(toggle.isChecked());
        // With null as the earlier notification, any notification posted under 1234 ends the wait.
        final Notification shown = waitForNotification(host, notifications, null);
        assertFalse(shadowOf(host.weatherService).isForegroundStopped());
        // apply inflates the notification's remote views into real views that the test can read
        // and click.
        View content = shown.contentView.apply(AppHost.app(), null);
        assertEquals("Paris", text(content, R.id.tv_name_location));
        assertTrue(text(content, R.id.tv_temperature).matches("-?\\d+°"));
        assertTrue(text(content, R.id.tv_weather_status).length() > 0);
        assertTrue(text(content, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertNotNull(((ImageView) content.findViewById(R.id.iv_weather_icon)).getDrawable());

        content.findViewById(R.id.iv_sync).performClick();
        // The wait ends only when a notification other than the one shown has been posted, showing
        // that the reload ran.
        waitForNotification(host, notifications, shown);

        // the service gone, its reload button has no receiver left
        host.weatherService.onDestroy();
        assertFalse(LockScreenTest.receives("ACTION_RELOAD_NOTIFICATION"));
    }

    /** Waits for the weather notification to be posted anew (another one than before). */
    private static Notification waitForNotification(AppHost host, final ShadowNotificationManager notifications,
            final Notification before) throws Exception {
        host.waitFor("weather notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification now = notifications.getNotification(1234);
                // Compares by identity, so a new post with the same contents still counts as new.
                return now != null && now != before;
            }
        });
        return notifications.getNotification(1234);
    }
}
