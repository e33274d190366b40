package com.dallavan.weatherapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dallavan.weatherapp.services.LockScreenService;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainforecast.R;

import hotchemi.android.rate.AppRate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the tests and the start command: it runs the weather stand-in of stubs/,
 * creates and binds the services that the app starts the way Android would, hands them the intents
 * the app sends them, and runs the main looper while background work finishes. Nothing of the
 * app's own is supplied here.
 */
public final class AppHost {

    private static Process server;

    public WeatherService weatherService;
    public LockScreenService lockScreenService;

    /**
     * A new host is a new process: listeners that an earlier test's screens registered in the
     * app's static registry are gone, and so is the rate library's singleton, which would
     * otherwise keep an earlier test's Application (and its preferences).
     */
    public AppHost() {
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        WeatherListenerRegistry registry = WeatherListenerRegistry.getInstance();
        registry.unregisterListener("LocationStore");
        registry.unregisterListener("WLockScreenActivity");
        registry.unregisterListener("WLockScreenActivity1");
        for (int i = 0; i < 20; i++) {
            registry.unregisterListener("WeatherTabFragment_" + i);
        }
    }

    /**
     * Starts the weather stand-in server on the port of R.string.weather_service_url (once per
     * test run) and waits until it listens.
     */
    public static synchronized void startServer() throws Exception {
        if (server != null && server.isAlive()) {
            return;
        }
        int port = Uri.parse(app().getString(R.string.weather_service_url)).getPort();
        new File("target").mkdirs();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/WeatherServer.java", String.valueOf(port))
                .redirectErrorStream(true)
                .redirectOutput(new File("target/weather-server.log"))
                .start();
        final Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                started.destroy();
            }
        });
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Stops the stand-in server, for the tests of a server that is down. */
    public static synchronized void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the launcher activity the way Android does, then serves what it starts and binds. */
    public ActivityController<MainActivity> launchMain() {
        createWeatherService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Creates WeatherService and hands its binder to the app's bindService calls. */
    public WeatherService createWeatherService() {
        if (weatherService == null) {
            weatherService = Robolectric.buildService(WeatherService.class).create().get();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), WeatherService.class), weatherService.onBind(null));
        }
        return weatherService;
    }

    /** Delivers the intents that the app sent with startService to the services they name. */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            Service service = null;
            if (name.equals(WeatherService.class.getName())) {
                service = createWeatherService();
            } else if (name.equals(LockScreenService.class.getName())) {
                if (lockScreenService == null) {
                    lockScreenService = Robolectric.buildService(LockScreenService.class, intent).create().get();
                }
                service = lockScreenService;
            }
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs what is due on the main looper, after delivering started services. */
    public void idle() {
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedServices();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Lays out the view at the screen's size and writes it as a PNG to target/. */
    public static File screenshot(View view, String name) throws IOException {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
