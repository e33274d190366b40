/*
 * Coordinates weather loading for a WeatherService. A location comes from the tab-0 cache, from a
 * network location query, or from the first GPS or network fix. A name is filled in by geocoding
 * when missing, and the result goes to registered listeners. WeatherLoadTask results go to the
 * matching tab listener and to a lock-screen listener. For tab 0, the handler also collects
 * notification text in weatherInfo and widget text in widgetData, then saves the widget data,
 * refreshes the widget and shows or hides the foreground notification.
 */
package com.dallavan.weatherapp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.callbacks.CallbackHolder;
import com.dallavan.weatherapp.forecast.LocationStore;
import com.dallavan.weatherapp.forecast.WeatherTabFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.models.WeatherInfo;
import com.dallavan.weatherapp.receivers.WeatherAppWidgetProvider;
import com.dallavan.weatherapp.tasks.GeocodeTask;
import com.dallavan.weatherapp.tasks.LocationQueryTask;
import com.dallavan.weatherapp.tasks.WeatherLoadTask;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.DateTimeUtils;
import com.dallavan.weatherapp.util.Preferences;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Receives WeatherLoadTask results through ForecastListener. Listeners are looked up by key in
 * WeatherListenerRegistry at each call, so a screen that registers later still gets the next
 * result.
 */
public class WeatherLocationHandler extends Handler implements WeatherLoadTask.ForecastListener {
    private static final String TAG = WeatherLocationHandler.class.getSimpleName();
    /**
     * Index 0 listens to GPS and index 1 to the network provider; requestLocationUpdates pairs
     * each provider with the matching index.
     */
    LocationUpdateListener[] locationListeners = new LocationUpdateListener[]{
            new LocationUpdateListener(LocationManager.GPS_PROVIDER),
            new LocationUpdateListener(LocationManager.NETWORK_PROVIDER)
    };
    /**
     * Passed to requestLocationUpdates: updates at most every 2000 ms, and a zero distance means
     * no minimum movement is required.
     */
    private static final int MIN_TIME_MS = 2000;
    private static final float MIN_DISTANCE_M = 0;
    /**
     * The tab of the most recent loadWeatherInfo call; tab 0 is the only one that uses the
     * location cache, the notification and the widget.
     */
    private int tabIndex = 0;
    /**
     * Notification state, filled by loadWeatherData (name), updateCurrentConditions (weather, icon
     * URL, temperature) and updateTimeZone (time), then read by showNotification.
     */
    private WeatherInfo weatherInfo = new WeatherInfo();
    private LocationManager locationManager = null;
    private WeatherService service;

    /**
     * Location updates start at once, so a fix can arrive on its listener before any weather load
     * has been asked for.
     */
    public WeatherLocationHandler(Looper looper, WeatherService service, WeatherService.LocationListener2 listener) {
        super(looper);
        this.service = service;
        startLocationUpdates();
    }

    /**
     * Asks both providers for a new fix again; onLocationChanged removes them after the first one.
     * It then loads tab 0 through the cache or the network.
     */
    public void reloadWeather() {
        requestLocationUpdates();
        loadWeatherInfo(0);
    }

    /**
     * A missing "tab_index" extra defaults to 0, the tab that uses the location cache.
     */
    public void handleIntent(Intent intent) {
        loadWeatherInfo(intent.getIntExtra("tab_index", 0));
    }

    /**
     * Tab 0 with a cache file shows the first saved location at once, then refreshes from the
     * network if allowed. Any other tab, or tab 0 without a cache file, goes straight to a network
     * location query. With no network, the user only sees a toast.
     */
    public void loadWeatherInfo(final int tabIndex) {
        this.tabIndex = tabIndex;
        File cacheFile;
        // Each tab gets its own cache file name: tab 2 gives "LoadWeatherInfoAsync_tab_2.json" and
        // tab 0 gives "LoadWeatherInfoAsync.json".
        if (this.tabIndex != 0) {
            cacheFile = new File(service.getCacheDir(), String.format("LoadWeatherInfoAsync_tab_%d.json", this.tabIndex));
        } else {
            cacheFile = new File(service.getCacheDir(), "LoadWeatherInfoAsync.json");
        }
        // Only the file's existence is checked; the location actually comes from the saved list,
        // not from the file's contents.
        if (cacheFile.exists() && tabIndex == 0) {
            List<ItemWeatherLocation> list = WeatherUtils.getSavedLocations();
            AppLog.debug(TAG, "load from cache=" + list.size());
            if (list.size() > 0) {
                // fromCache makes displayWeatherInfo skip saving this item back to the saved
                // locations.
                final ItemWeatherLocation item = WeatherUtils.getSavedLocations().get(0);
                item.fromCache = true;
                AppLog.debug(TAG, "load from cached item =" + item);
                AppLog.log("cached item from prefs: " + item);
                resolveLocationAndDisplay(item);
                // The cached path also requires an unrestricted network, while the uncached path
                // checks connectivity only.
                if (WeatherUtils.isNetworkConnected(service) && !WeatherUtils.isNetworkRestricted(service)) {
                    AppLog.debug(TAG, "load from network");
                    loadWeatherFromNetwork();
                } else {
                    AppLog.debug(TAG, "no network to load data.");
                }
            } else {
                // With no saved locations the cache file is deleted, so the recursive call finds
                // no file and takes the network branch; it recurses at most once.
                cacheFile.delete();
                loadWeatherInfo(tabIndex);
            }
        } else {
            if (WeatherUtils.isNetworkConnected(service)) {
                loadWeatherFromNetwork();
            } else {
                Toast.makeText(service, service.getString(R.string.please_connect_to_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadWeatherFromNetwork() {
        loadWeatherByQuery("");
    }

    /**
     * The query runs on the thread pool, and its listener then sends a found location on to
     * geocoding and display.
     */
    private void loadWeatherByQuery(String query) {
        LocationQueryTask asyncTask = new LocationQueryTask(service, query);
        asyncTask.setQueryListener(new LocationQueryTask.LocationQueryListener() {
            @Override
            public void onLocationLoaded(ItemWeatherLocation item) {
                if (item != null) {
                    resolveLocationAndDisplay(item);
                } else {
                    onLocationLoadFailed();
                }
            }
        });
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Failure is reported only when CallbackHolder holds a listener; otherwise it is dropped after
     * logging.
     */
    private void onLocationLoadFailed() {
        AppLog.debug(TAG, "handleLoadLocationFailed at service handle");
        CallbackHolder.HolderListener callback = CallbackHolder.getInstance().getHolderListener();
        if (callback != null) {
            callback.onLoadLocationFailed();
        }
    }

    /**
     * A null name is filled in from latitude and longitude by GeocodeTask before display. Items
     * from location fixes are always built without a name, so they always take this path.
     */
    private void resolveLocationAndDisplay(final ItemWeatherLocation item) {
        if (item.getName() == null) {
            GeocodeTask asyncTask = new GeocodeTask(service);
            asyncTask.setGeocodeListener(new GeocodeTask.GeocodeListener() {
                @Override
                public void onLocationResolved(ItemWeatherLocation resolvedItem) {
                    // The resolved name is copied onto the original item, so its coordinates and
                    // fromCache flag are kept.
                    item.setName(resolvedItem.getName());
                    displayWeatherInfo(item);
                }
            });
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getLatitude(), item.getLongitude());
        } else {
            displayWeatherInfo(item);
        }
    }

    /**
     * Chooses whether WeatherLoadTask may use cached data. It compares the time now with the last
     * update stored for this tab. With no stored time, the default 0 makes the step roughly the
     * current epoch time, far over 30 s, so a connected device loads without cache.
     */
    public void loadWeatherData(final ItemWeatherLocation item, int tabIndex) {
        AppLog.log("loadWeatherData for tabIndex: " + tabIndex);
        // Only tab 0 feeds the notification, so only its location name is written into
        // weatherInfo.
        if (tabIndex == 0) {
            this.weatherInfo.setLocationName(item.getName());
        }
        long time = System.currentTimeMillis();
        long lastTime = Preferences.getInstance().getLong("EXTRA_LAST_UPDATED_" + tabIndex, 0L);
        long step = time - lastTime;
        AppLog.debug(TAG, "steptime=" + step);
        // cacheAllowed is true unless more than 30 s have passed since the last update and a
        // network is available. For example, an update 10 s ago gives true, and one 60 s ago
        // with a network gives false.
        if (!((step > 30 * DateUtils.SECOND_IN_MILLIS) && WeatherUtils.isNetworkConnected(service))) {
            fetchWeatherData(true, item, tabIndex);
        } else {
            fetchWeatherData(false, item, tabIndex);
        }
    }

    /**
     * Each call starts a new task, and its results come back through this handler's
     * ForecastListener methods for the given tab index.
     */
    public void fetchWeatherData(boolean cacheAllowed, ItemWeatherLocation item, int tabIndex) {
        WeatherLoadTask weatherTask = new WeatherLoadTask(service, item, cacheAllowed, tabIndex);
        weatherTask.setForecastListener(this);
        weatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends one location to the lock-screen and app listeners. A null item, a null name, or a name
     * of zero or one character (such as "A") is dropped without any callback.
     */
    private void displayWeatherInfo(ItemWeatherLocation item) {
        if (item == null || item.getName() == null || item.getName().length() <= 1) {
            return;
        }

        // Fresh locations from a query or a fix are saved, and cached ones are not written back.
        if (!item.fromCache) {
            AppLog.log("displayWeatherInfo: " + item);
            WeatherUtils.saveLocation(item);
        }
        WeatherService.LocationListener2 appListener = WeatherListenerRegistry.getInstance().getListener(LocationStore.class.getSimpleName());
        WeatherService.LocationListener2 lockScreenListener = WeatherListenerRegistry.getInstance().getListener(WLockScreenActivity.class.getSimpleName());
        WeatherService.LocationListener2 lockScreen1Listener = WeatherListenerRegistry.getInstance().getListener(WLockScreenActivity1.class.getSimpleName());
        if (lockScreenListener != null) {
            AppLog.log("callback to application lockscreen displayWeatherInfo: " + item);
            lockScreenListener.onLocationSelected(item);
        }

        if (lockScreen1Listener != null) {
            AppLog.log("callback to application lockscreen displayWeatherInfo: " + item);
            lockScreen1Listener.onLocationSelected(item);
        }
        //check if app is killed.
        boolean killed = Preferences.getInstance().getBoolean("EXTRA_APP_KILLED", false);

        // If the app listener is present, it decides what to load. Without it, weather for tab 0
        // is loaded here only when the stored killed flag is set; otherwise nothing loads.
        if (appListener != null) {
            AppLog.log("callback to application displayWeatherInfo: " + item);
            appListener.onLocationSelected(item);
        } else if (killed) {
            AppLog.debug(TAG, "noti date=" + this.weatherInfo.getTime());
            loadWeatherData(item, 0);
        }
    }

    /**
     * Tab listeners are keyed by the fragment class name plus the index, for example
     * "WeatherTabFragment_2" for tab 2. Whatever is registered there must implement
     * WeatherResultListener, or the cast throws ClassCastException.
     */
    private WeatherService.WeatherResultListener getTabCallback(int index) {
        return (WeatherService.WeatherResultListener) WeatherListenerRegistry.getInstance().getListener(WeatherTabFragment.class.getSimpleName() + "_" + index);
    }

    /**
     * At most one lock-screen listener gets each result, and the WLockScreenActivity1 key takes
     * priority.
     */
    private WeatherService.WeatherResultListener getLockScreenCallback() {
        WeatherService.WeatherResultListener listener = (WeatherService.WeatherResultListener) WeatherListenerRegistry.getInstance().getListener(WLockScreenActivity1.class.getSimpleName());
        if (listener == null) {
            // WLockScreenActivity and LockScreenService register under WLockScreenActivity's name.
            listener = (WeatherService.WeatherResultListener) WeatherListenerRegistry.getInstance().getListener(WLockScreenActivity.class.getSimpleName());
        }
        return listener;
    }

    @Override
    public void onHourlyForecastUpdated(List<HashMap<String, String>> hourlyForecast, int tabIndex) {
        WeatherService.WeatherResultListener listener = getTabCallback(tabIndex);
        if (listener != null) {
            listener.onHourlyForecastLoaded(hourlyForecast, tabIndex);
        }
        WeatherService.WeatherResultListener lockScreenListener = getLockScreenCallback();
        if (lockScreenListener != null) {
            lockScreenListener.onHourlyForecastLoaded(hourlyForecast, tabIndex);
        }
    }

    @Override
    public void onDailyForecastUpdated(List<HashMap<String, String>> forecast, int tabIndex) {
        WeatherService.WeatherResultListener listener = getTabCallback(tabIndex);
        if (listener != null) {
            listener.onDailyForecastLoaded(forecast, tabIndex);
        }
        WeatherService.WeatherResultListener lockScreenListener = getLockScreenCallback();
        if (lockScreenListener != null) {
            lockScreenListener.onDailyForecastLoaded(forecast, tabIndex);
        }
    }

    // Logs the thunderstorm hours of the forecast; no alarm is scheduled here.
    private void checkThunderstorms(List<HashMap<String, String>> hourlyForecast) {
        if(hourlyForecast != null && hourlyForecast.size() > 0){
            Preferences.getInstance().putInt("EXTRA_LAST_THUNDERSTORMS_HOUR", -2);
            for(int i=0; i<hourlyForecast.size(); i++){
                HashMap<String, String> map = hourlyForecast.get(i);
                String code = map.get("fctcode");
                boolean thunder = DateTimeUtils.isThunderstorm(code);
                String time = map.get("hour") + ":" + map.get("min");
                String h = WeatherUtils.UnitSettings.is24HourFormat ? time : WeatherUtils.to12HourFormat(time);
                String condition = map.get("condition");
                String fct = DateTimeUtils.getForecastText(code);
                AppLog.debug(TAG, "Hour " + i + ": timeStr=" + h + "_condition=" + condition + "_fctStr=" + fct + "_thunderstorm=" + thunder);
                if(thunder){
                    int hourAfterLastStorm = Preferences.getInstance().getInt("EXTRA_LAST_THUNDERSTORMS_HOUR", -2);
                    // hourAfterLastStorm is the index just after the previous storm hour. Only an
                    // hour that does not directly follow it starts a new run. With storms at 0, 1
                    // and 4: 0 and 4 log an alert, and 1 does not.
                    hourAfterLastStorm ++;
                    AppLog.debug(TAG, "hour1=" + hourAfterLastStorm + "_hour2=" + i);
                    if(hourAfterLastStorm < i){
                        String preTime = WeatherUtils.getPreTime(time);
                        AppLog.debug(TAG, "alert at " + i + "_preTime=" + preTime);
                    }
                    if(i+1 < hourlyForecast.size()){
                        String nextCode = hourlyForecast.get(i+1).get("fctcode");
                        boolean nextIsThunderstorm = DateTimeUtils.isThunderstorm(nextCode);
                        if(!nextIsThunderstorm){
                            AppLog.debug(TAG, "cancel alarm at " + time);
                        }
                    }
                    Preferences.getInstance().putInt("EXTRA_LAST_THUNDERSTORMS_HOUR", i);
                }
            }
        }
    }

    @Override
    public void onCurrentWeatherUpdated(HashMap<String, String> map, int tabIndex) {
        WeatherService.WeatherResultListener listener = getTabCallback(tabIndex);
        if (listener != null) {
            listener.onCurrentWeatherLoaded(map, tabIndex);
        }
        // Other tabs update listeners only, so the notification and widget always show tab 0.
        if (tabIndex == 0) {
            updateCurrentConditions(map);
            updateWindAndIcon(map);
        }
        WeatherService.WeatherResultListener lockScreenListener = getLockScreenCallback();
        if (lockScreenListener != null) {
            lockScreenListener.onCurrentWeatherLoaded(map, tabIndex);
        }
    }

    /**
     * Stores the weather text, the icon URL, and the temperature in the chosen unit with a degree
     * sign, e.g. "21°".
     */
    private void updateCurrentConditions(HashMap<String, String> map) {
        weatherInfo.setWeather(map.get("weather"));
        weatherInfo.setIconUrl(map.get("icon_url"));
        // The "" prefix turns a missing key into the text "null", so the result is "null°" rather
        // than an exception.
        String temp = "" + (WeatherUtils.UnitSettings.isCelsius ? map.get("temp_c") : map.get("temp_f")) + "°";
        weatherInfo.setTemperature(temp);
    }

    /**
     * Widget state built up over several callbacks. It is saved only when onLocationWeatherUpdated
     * calls updateWidgetLocation for tab 0.
     */
    private ItemWeatherWidget widgetData = new ItemWeatherWidget();

    /**
     * The widget temperature has no degree sign, unlike weatherInfo. Wind is the direction plus
     * speed in mph or kph, e.g. "NW | 12 kph".
     */
    private void updateWindAndIcon(HashMap<String, String> map) {
        String tempc = "" + map.get("temp_c");
        String tempf = "" + map.get("temp_f");
        widgetData.setTemperature(WeatherUtils.UnitSettings.isCelsius ? tempc : tempf);
        String windunit = WeatherUtils.UnitSettings.isImperial ? map.get("wind_mph") + " mph" : map.get("wind_kph") + " kph";
        String wind = map.get("wind_dir") + " | " + windunit;
        widgetData.setWind(wind);
        widgetData.setWeather(map.get("weather"));
        widgetData.setIconUrl(map.get("icon_url"));
    }

    @Override
    public void onWeatherDetailUpdated(HashMap<String, String> astronomy, int tabIndex) {
        WeatherService.WeatherResultListener listener = getTabCallback(tabIndex);
        if (listener != null) {
            listener.onSunTimesLoaded(astronomy, tabIndex);
        }
        WeatherService.WeatherResultListener lockScreenListener = getLockScreenCallback();
        if (lockScreenListener != null) {
            lockScreenListener.onSunTimesLoaded(astronomy, tabIndex);
        }
    }

    @Override
    public void onSummaryUpdated(HashMap<String, String> summary, int tabIndex) {
        WeatherService.WeatherResultListener listener = getTabCallback(tabIndex);
        if (listener != null) {
            listener.onTodayTempsLoaded(summary, tabIndex);
        }
        // updateTimeZone and updateHighLow both split the same "tz_long" value; the first sets the
        // time for the notification, the second the time and date for the widget.
        if (tabIndex == 0) {
            updateTimeZone(summary);
            updateHighLow(summary);
        }
        WeatherService.WeatherResultListener lockScreenListener = getLockScreenCallback();
        if (lockScreenListener != null) {
            lockScreenListener.onTodayTempsLoaded(summary, tabIndex);
        }
    }

    private void updateTimeZone(HashMap<String, String> summary) {
        String timeZone = summary.get("tz_long");
        // getTimeZoneParts is read as [date, time]. The time is at index 1 and the date at index 0.
        String[] dateAndTime = DateTimeUtils.getTimeZoneParts(timeZone);
        String time = dateAndTime[1];
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            time = WeatherUtils.to12HourFormat(time);
        }
        weatherInfo.setTime(time);
    }

    /**
     * High and low get a degree sign, e.g. "25°". A missing key gives "null°", because += on a
     * null String appends the text "null".
     */
    private void updateHighLow(HashMap<String, String> summary) {
        String high = WeatherUtils.UnitSettings.isCelsius ? summary.get("high_celsius") : summary.get("high_fahrenheit");
        high += "°";
        widgetData.setHighTemp(high);
        String low = WeatherUtils.UnitSettings.isCelsius ? summary.get("low_celsius") : summary.get("low_fahrenheit");
        low += "°";
        widgetData.setLowTemp(low);
        String timeZone = summary.get("tz_long");
        String[] dateAndTime = DateTimeUtils.getTimeZoneParts(timeZone);
        String time = dateAndTime[1];
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            time = WeatherUtils.to12HourFormat(time);
        }
        widgetData.setTime(time);
        String date = dateAndTime[0];
        widgetData.setDate(date);
    }


    @Override
    public void onLocationWeatherUpdated(ItemWeatherLocation item, int tabIndex) {
        WeatherService.WeatherResultListener listener = getTabCallback(tabIndex);
        AppLog.debug(TAG, "listener app=" + listener + ", tabIndex: " + tabIndex);
        if (listener != null) {
            listener.onRefreshFinished(tabIndex);
        }
        // The notification is on unless the preference was stored as false.
        final boolean enableNotification = Preferences.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", true);
        AppLog.debug(TAG, "enableNotification=" + enableNotification);

        if (tabIndex == 0) {
            AppLog.debug(TAG, "update notification=" + enableNotification);

            // The location must be saved into widgetData before updateWidget builds views from the
            // widget provider.
            updateWidgetLocation(item);
            updateWidget();

            if (enableNotification) {
                showNotification();
            } else {
                hideNotification();
            }
        }
        WeatherService.WeatherResultListener lockScreenListener = getLockScreenCallback();
        AppLog.debug(TAG, "listenerLock=" + lockScreenListener);
        if (lockScreenListener != null) {
            lockScreenListener.onRefreshFinished(tabIndex);
        }
    }

    /**
     * Adds name and coordinates to the widget fields gathered by earlier callbacks, then saves the
     * whole object at once.
     */
    private void updateWidgetLocation(ItemWeatherLocation item) {
        widgetData.setLocationName(item.getName());
        widgetData.setLatitude(item.getLatitude());
        widgetData.setLongitude(item.getLongitude());
        WeatherUtils.saveWidgetData(widgetData);
    }

    /**
     * weatherInfo is set when the object is built and never reassigned, so the null check always
     * passes.
     */
    private void showNotification() {
        if (this.weatherInfo != null) {
            Notification noti = buildNotification(service, MainActivity.class, weatherInfo, false);
            // Passing the notification to startForeground makes the service a foreground service;
            // repeated calls with id 1234 replace the same notification.
            service.startForeground(1234, noti);
        }
    }

    /**
     * Passing true also removes the notification that startForeground showed.
     */
    public void hideNotification() {
        service.stopForeground(true);
    }

    /**
     * Handles the broadcast sent by the notification's sync button; it is registered in
     * buildNotification and unregistered in release.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored; reloading requests fresh location fixes and loads tab 0
            // again.
            if (intent != null && intent.getAction().equals("ACTION_RELOAD_NOTIFICATION")) {
                reloadWeather();
            }
        }
    };

    /**
     * Builds the weather notification with a custom view. It also registers the reload receiver as
     * a side effect. When load is true it posts the notification with id 0, apart from the
     * foreground notification.
     */
    public Notification buildNotification(Context context, Class activityClass, WeatherInfo weatherInfo, boolean load) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent notificationIntent = new Intent(context, activityClass);
        // SINGLE_TOP makes a tap reuse the activity if it is already on top instead of starting a
        // second one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each build.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setTicker(context.getResources().getString(R.string.app_name));
        try {
            // The last character, the degree sign, is cut off before the icon lookup, so "21°"
            // becomes "21". Any exception, such as from a null or empty temperature, falls back to
            // the launcher icon.
            builder.setSmallIcon(WeatherUtils.getWeatherIconRes(context, weatherInfo.getTemperature().substring(0, weatherInfo.getTemperature().length() - 1)));
        } catch (Exception ex) {
            ex.printStackTrace();
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        builder.setAutoCancel(false);
        Notification notification = builder.build();
        // The view is filled with text and an icon, then set as contentView, so the notification
        // shows this layout.
        RemoteViews expandView = new RemoteViews(context.getPackageName(), R.layout.notification);

        if (weatherInfo != null) {
            expandView.setTextViewText(R.id.tv_temperature, weatherInfo.getTemperature());
            expandView.setTextViewText(R.id.tv_name_location, weatherInfo.getLocationName());
            expandView.setTextViewText(R.id.tv_weather_status, weatherInfo.getWeather());

            if (weatherInfo.getIconBitmap() != null) {
                expandView.setImageViewBitmap(R.id.iv_weather_icon, weatherInfo.getIconBitmap());
            } else if (!weatherInfo.getIconUrl().isEmpty()) {
                try {
                    String url = weatherInfo.getIconUrl();
                    // Takes the file name between the last slash and the last dot, so
                    // ".../clear.gif" becomes "ic_clear". A missing dot or slash makes substring
                    // throw, which the catch only logs.
                    String icon = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                    String fctIcon = "ic_" + icon;
                    int fctIconId = context.getResources().getIdentifier(fctIcon, "drawable", context.getPackageName());
                    expandView.setImageViewResource(R.id.iv_weather_icon, fctIconId);
                    expandView.setTextViewText(R.id.tv_time, weatherInfo.getTime());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The receiver is registered on the passed context. release unregisters it from the
            // service, so the two are the same object when called from this class.
            IntentFilter newFilter = new IntentFilter();
            newFilter.addAction("ACTION_RELOAD_NOTIFICATION");
            context.registerReceiver(reloadReceiver, newFilter);

            Intent reloadIntent = new Intent("ACTION_RELOAD_NOTIFICATION");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                reloadIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                reloadIntent.setFlags(0);
            }
            // A broadcast PendingIntent with request code 0, so each rebuild replaces the previous
            // sync action.
            PendingIntent pReload = PendingIntent.getBroadcast(context, 0, reloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            expandView.setOnClickPendingIntent(R.id.iv_sync, pReload);
        }

        // Set after build() on purpose, so this view replaces whatever view the builder produced.
        notification.contentView = expandView;

        if (load) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(0, notification);
        }

        return notification;
    }


    /**
     * The manager must exist before requesting updates. reloadWeather calls requestLocationUpdates
     * directly and depends on the constructor having run this first.
     */
    public void startLocationUpdates() {
        initLocationManager();
        requestLocationUpdates();
    }

    /**
     * Each provider has its own try block, so a missing permission (SecurityException) or an
     * absent provider (IllegalArgumentException) on one still lets the other register.
     */
    public void requestLocationUpdates() {
        AppLog.info(TAG, "requestLocationUpdates");
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, locationListeners[1]);
        } catch (SecurityException ex) {
            AppLog.debug(TAG, "fail to request location update, ignore, " + ex);
        } catch (IllegalArgumentException ex) {
            AppLog.debug(TAG, "network provider does not exist, " + ex.getMessage());
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, locationListeners[0]);
        } catch (SecurityException ex) {
            AppLog.debug(TAG, "fail to request location update, ignore " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            AppLog.debug(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    /**
     * Both listeners are removed together, so the first fix from either provider stops updates
     * from both.
     */
    private void stopLocationUpdates() {
        if (locationManager != null) {
            for (int i = 0; i < locationListeners.length; i++) {
                try {
                    locationManager.removeUpdates(locationListeners[i]);
                    AppLog.debug(TAG, "removeUpdates");
                } catch (Exception ex) {
                    AppLog.debug(TAG, "fail to remove location listners, ignore " + ex);
                }
            }
        }
    }

    /**
     * Stops location updates and unregisters the reload receiver; call it when the service is done
     * with this handler so neither keeps running.
     */
    public void release() {
        stopLocationUpdates();
        try {
            service.unregisterReceiver(reloadReceiver);
        } catch (IllegalArgumentException ex) {
            // not registered: no notification with weather was built
        }
    }

    /**
     * Called only while the manager is null; the application context is used, not the service
     * itself.
     */
    private void initLocationManager() {
        AppLog.info(TAG, "initializeLocationManager");
        if (locationManager == null) {
            locationManager = (LocationManager) service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Turns one provider's fix into an unnamed location item and sends it to geocoding and
     * display.
     */
    private class LocationUpdateListener implements LocationListener {
        private Location lastLocation;

        public LocationUpdateListener(String provider) {
            AppLog.debug(TAG, "LocationListener " + provider);
            // Starts as an empty Location tagged with the provider name; set() later copies each
            // fix into it.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates stop before the fix is handled, so only one fix is used per request until
            // reloadWeather asks again.
            stopLocationUpdates();
            if (location != null) {
                lastLocation.set(location);

                // The name is null on purpose, which makes resolveLocationAndDisplay geocode the
                // coordinates before display.
                ItemWeatherLocation item = new ItemWeatherLocation(null, location.getLatitude(), location.getLongitude());
                resolveLocationAndDisplay(item);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            AppLog.debug(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            AppLog.debug(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            AppLog.debug(TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Builds views through the widget provider, which can read the widget data that
     * updateWidgetLocation just saved.
     */
    private void updateWidget() {
        RemoteViews views = WeatherAppWidgetProvider.buildViews(service.getApplicationContext());
        ComponentName widgetComponent = new ComponentName(service.getApplicationContext(), WeatherAppWidgetProvider.class);
        // Updating by ComponentName applies the same views to every placed instance of this
        // widget.
        AppWidgetManager.getInstance(service.getApplicationContext()).updateAppWidget(widgetComponent, views);
    }
}
