/*
 * Performs weather and location work for the app as both a started and a bound service. Start
 * intents are routed by action to a WeatherLocationHandler, which runs on a background
 * HandlerThread created in onCreate. Bound clients get the service itself through LocalBinder and
 * call the load and refresh methods directly. A screen on/off receiver is registered in onCreate
 * and unregistered in onDestroy, where the handler is also released.
 */
package com.dallavan.weatherapp.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;

import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.receivers.ScreenReceiver;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.Preferences;

import java.util.HashMap;
import java.util.List;

public class WeatherService extends Service {

    /**
     * The type stored by WeatherListenerRegistry; WeatherResultListener extends it with the result
     * callbacks.
     */
    public interface LocationListener2 {
        void onLocationSelected(ItemWeatherLocation currentLoc);
    }

    public static final String MAIN_APP_ACTION = "com.service.weather.ACTION_WEATHER_MAIN_APP";
    public static final String NOTIFICATION_ACTION = "com.service.weather.ACTION_WEATHER_NOTIFICATION";
    public static final String LOCK_SCREEN_ACTION = "com.service.weather.ACTION_WEATHER_LOCK_SCREEN";
    public static final String WIDGET_ACTION = "com.service.weather.ACTION_WEATHER_WIDGET";
    public static final String LOCATION_UPDATE_ACTION = "com.location.ACTION_REQUEST_LOC_UPDATE";
    public static final String LOCATION_REMOVE_ACTION = "com.location.ACTION_REQUEST_LOC_REMOVE";
    private WeatherLocationHandler weatherHandler;
    private final IBinder binder = new LocalBinder();
    private LocationListener2 locationListener = null;
    private ScreenReceiver screenReceiver = null;

    public class LocalBinder extends Binder {

        public WeatherService getService() {
            return WeatherService.this;
        }
    }


    /**
     * tabIdx tells the receiver which tab or location a result belongs to.
     */
    public interface WeatherResultListener extends LocationListener2 {

        void onCurrentWeatherLoaded(HashMap<String, String> weatherData, int tabIdx);

        void onDailyForecastLoaded(List<HashMap<String, String>> weatherData, int tabIdx);

        void onSunTimesLoaded(HashMap<String, String> weatherData, int tabIdx);

        void onHourlyForecastLoaded(List<HashMap<String, String>> weatherData, int tabIdx);

        void onTodayTempsLoaded(HashMap<String, String> weatherData, int tabIdx);

        void onRefreshFinished(int tabIdx);
    }


    public void dispatchTabIndex(int tabIndex) {
        weatherHandler.loadWeatherInfo(tabIndex);
    }

    public void refreshWeather() {
        weatherHandler.requestLocationUpdates();
    }

    public void loadWeather(ItemWeatherLocation currentLoc, int tabIdx) {
        weatherHandler.loadWeatherData(currentLoc, tabIdx);
    }

    public void loadWeatherSilently(ItemWeatherLocation currentLoc, int tabIdx) {
        weatherHandler.fetchWeatherData(false, currentLoc, tabIdx);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, which gives direct access to this service
        // instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences is set up first, before the background handler is built.
        Preferences.initialize(this, true);

        // weather work runs on its own background thread
        HandlerThread thread = new HandlerThread("WeatherServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so thread.start must
        // come first.
        Looper looper = thread.getLooper();
        weatherHandler = new WeatherLocationHandler(looper, this, locationListener);
        registerScreenReceiver();
    }

    private void registerScreenReceiver() {
        screenReceiver = new ScreenReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which this check skips. NOTIFICATION_ACTION
        // and LOCATION_REMOVE_ACTION do nothing, and unknown actions match no case.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case MAIN_APP_ACTION:
                    weatherHandler.handleIntent(intent);
                    break;
                case NOTIFICATION_ACTION:
                    break;
                case LOCK_SCREEN_ACTION:
                    handleLockScreenIntent(intent);
                    break;
                case LOCATION_UPDATE_ACTION:
                    // request Location Updates immediately.
                    weatherHandler.requestLocationUpdates();
                    break;
                case LOCATION_REMOVE_ACTION:
                    break;
                case WIDGET_ACTION:
                    handleWidgetIntent(intent);
                    break;
            }
        }
        // START_STICKY: the system recreates the service after its process is killed.
        return START_STICKY;
    }

    private void handleWidgetIntent(Intent intent) {
        AppLog.print("handleActionWidget=" + intent);
        weatherHandler.reloadWeather();
    }

    private void handleLockScreenIntent(Intent intent) {
        // A missing extra gives -1. The value 0, which LockScreenService always sends, loads
        // weather for tab 0; any other value opens WLockScreenActivity1 instead.
        int tabIdx = intent.getIntExtra("tab_index", -1);
        if (tabIdx == 0) {
            weatherHandler.requestLocationUpdates();
            dispatchTabIndex(tabIdx);
        } else {
            AppLog.print("show lock screen here");
            Intent intentStart = new Intent(this, WLockScreenActivity1.class);
            // NEW_TASK is required to start an activity from a service context.
            intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentStart);
        }
    }

    @Override
    public void onDestroy() {
        // The screen receiver is unregistered before the handler is released; the null check
        // covers a handler that was never created.
        unregisterScreenReceiver();
        if (weatherHandler != null)
            weatherHandler.release();
        super.onDestroy();
    }

}
