package com.dallavan.weatherapp;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.receivers.WeatherAppWidgetProvider;
import com.dallavan.weatherapp.services.LockScreenService;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app in its host, Robolectric, with the weather stand-in
 * of stubs/ running. -Dlaunch picks what to open: main (default), edit, lock, lock1, lockservice or
 * widget. Each first launches MainActivity and waits until tab 0 shows the weather of the current
 * place (which also saves that place), then opens its part the way Android does and writes a PNG
 * of what shows to target/launch-&lt;name&gt;.png. Not part of `mvn test` (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String what = System.getProperty("launch", "main");
        AppHost.startServer();
        final AppHost host = new AppHost();
        final MainActivity main = host.launchMain().get();
        host.waitFor("tab 0 weather", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView temp = (TextView) main.findViewById(R.id.tv_header_temp);
                return temp != null && temp.getText().length() > 0;
            }
        });
        View shown;
        if (what.equals("edit")) {
            main.findViewById(R.id.nav_location).performClick();
            shown = AppHost.content(Robolectric.buildActivity(WEditLocationActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get());
        } else if (what.equals("lock") || what.equals("lock1")) {
            Class<?> cls = what.equals("lock") ? WLockScreenActivity.class : WLockScreenActivity1.class;
            Intent intent = new Intent(AppHost.app(), cls);
            if (what.equals("lock")) {
                Robolectric.buildActivity(WLockScreenActivity.class, intent).setup();
            } else {
                Robolectric.buildActivity(WLockScreenActivity1.class, intent).setup();
            }
            shown = waitForOverlay(host);
        } else if (what.equals("lockservice")) {
            ShadowSettings.setCanDrawOverlays(true);
            AppHost.app().startService(new Intent(AppHost.app(), LockScreenService.class));
            shown = waitForOverlay(host);
        } else if (what.equals("widget")) {
            int id = shadowOf(AppWidgetManager.getInstance(AppHost.app()))
                    .createWidget(WeatherAppWidgetProvider.class, R.layout.widget_weather);
            main.getWeatherService().dispatchTabIndex(0);
            host.waitFor("tab 0 reload", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return true;
                }
            });
            shown = shadowOf(AppWidgetManager.getInstance(AppHost.app())).getViewFor(id);
            // Hosted in a window as on a home screen, so its views settle before drawing (the
            // right-aligned date scrolls into view only then).
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
            host.idle();
        } else {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            shown = AppHost.content(main);
        }
        File png = AppHost.screenshot(shown, "launch-" + what);
        System.out.println("Launched " + what + ": " + png.getAbsolutePath());
    }

    /**
     * Waits until an overlay window (lock screen) was added and its weather is bound, and returns
     * it. Activity windows (MainActivity's, and the lock screen activity's own empty one, added
     * after its overlay) are skipped: the overlay is the one of a non-application window type.
     */
    private View waitForOverlay(AppHost host) throws Exception {
        WindowManager windowManager = (WindowManager) AppHost.app().getSystemService(Context.WINDOW_SERVICE);
        final ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        final View[] overlay = new View[1];
        host.waitFor("lock screen weather", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (View view : shadow.getViews()) {
                    int type = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
                    if (type <= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW) {
                        continue;
                    }
                    View temp = view.findViewById(R.id.tv_temp);
                    if (temp == null) {
                        temp = view.findViewById(R.id.tv_header_temp);
                    }
                    String placeholder = AppHost.app().getString(R.string.lockscreen_placeholder);
                    if (temp instanceof TextView && ((TextView) temp).getText().length() > 0
                            && !((TextView) temp).getText().toString().equals(placeholder)) {
                        overlay[0] = view;
                        return true;
                    }
                }
                return false;
            }
        });
        return overlay[0];
    }
}
