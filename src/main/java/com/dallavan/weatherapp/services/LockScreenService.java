/*
 * Shows a two-page weather lock screen as system overlay windows drawn by a background service,
 * and keeps its clock and weather readings current until the user swipes it away or the phone
 * rings. onCreate builds the overlay, registers a call-state listener, a once-a-minute time tick
 * receiver and a WeatherListenerRegistry entry. Each onStartCommand then asks WeatherService to
 * load the first saved location, or stops if no overlay could be added. Results come back through
 * the WeatherResultListener callbacks, which post to a Handler and bind data into pages found by
 * the tags "PREFIX_LOCATION0" and "PREFIX_LOCATION1". stopLockScreen removes the windows and
 * listeners before stopSelf, and its guards make repeated calls harmless.
 */
package com.dallavan.weatherapp.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WLockScreenActivity;
import com.dallavan.weatherapp.adapters.DailyAdapter;
import com.dallavan.weatherapp.adapters.ForecastAdapter;
import com.dallavan.weatherapp.models.DailyWeather;
import com.dallavan.weatherapp.models.HourlyWeather;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.DateTimeUtils;
import com.dallavan.weatherapp.util.ForecastBinder;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.viewpagerindicator.CirclePageIndicator;
import com.weatherteam.rainforecast.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service registers itself in WeatherListenerRegistry under the simple name of
 * WLockScreenActivity, so it replaces any listener that another component had put under that same
 * key.
 */
public class LockScreenService extends Service implements WeatherService.WeatherResultListener {

    private static final String TAG = LockScreenService.class.getSimpleName();
    /**
     * Also acts as a flag: non-null means both overlay windows were added. initViews sets it to
     * null when permission is missing, and detachLockScreenView sets it to null after removing the
     * windows; onStartCommand checks it.
     */
    private WindowManager windowManager;
    private View rootView;
    /**
     * Created in initService on the thread that runs onCreate; every weather callback except
     * onRefreshFinished and onLocationSelected posts its binding work here.
     */
    private Handler handler = null;
    private ViewPager viewPager;
    private LockScreenPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    private View backgroundView;
    /**
     * Filled by instantiateItem with each page keyed by its tag; onDailyForecastLoaded reads the
     * content page from here instead of searching the pager.
     */
    private Map<String, ViewGroup> locationViews = null;

    /**
     * timeView and dateView belong to page 0, the second pair to page 1; each pair stays null
     * until the pager builds its page.
     */
    TextView timeView, dateView;
    TextView secondTimeView, secondDateView;
    /**
     * ACTION_TIME_TICK is sent once a minute and can only be received by a receiver registered in
     * code. This one is registered in initService and unregistered in detachLockScreenView.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                try {
                    // Each page's clock is refreshed only once that page has been built.
                    if (dateView != null) {
                        updateTimeAndDate(dateView, timeView);
                    }
                    if (secondDateView != null) {
                        updateTimeAndDate(secondDateView, secondTimeView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * True from initService until the first detachLockScreenView, so the listeners and receiver
     * are unregistered exactly once.
     */
    private boolean serviceStarted = false;
    private CallStateListener phoneStateListener = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it only runs as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first onStartCommand, so the overlay and
        // listeners exist when the start command decides what to do.
        initService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(TAG, "onStartCommand");
        // A repeated start while the overlay is up only refreshes the clocks and weather; it does
        // not add the windows again.
        if (windowManager != null) {
            refreshLockScreen();
        } else {
            // No overlay to show (no permission): the service stops, unregistering its listeners.
            stopLockScreen();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something calls startService again.
        return START_NOT_STICKY;
    }

    /**
     * handler and locationViews are created before initViews, because the pager can build pages
     * that write into locationViews. serviceStarted is set before any registration so
     * detachLockScreenView will undo all of them. Listeners are registered even when initViews
     * ends up with no overlay; onStartCommand then stops the service, which unregisters them
     * again.
     */
    private void initService() {
        AppLog.debug(TAG, "initService11");

        handler = new Handler();
        locationViews = new HashMap<>();

        serviceStarted = true;

        phoneStateListener = new CallStateListener();
        registerPhoneListener();
        initViews();
        WeatherListenerRegistry.getInstance().registerListener(this, WLockScreenActivity.class.getSimpleName());

        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    private void refreshLockScreen() {
        try {
            // Only dateView is checked; the second page's views are passed on as they are.
            if (dateView != null) {
                updateTimeAndDate(dateView, timeView);
                updateTimeAndDate(secondDateView, secondTimeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the first saved location; with none saved, the lock screen is stopped.
        loadFirstLocation(false);
    }

    /**
     * Below API 23 the overlay permission is granted at install, so the windows are added at once.
     * On later versions, without canDrawOverlays, it opens this package's overlay-permission
     * settings screen and returns false. NEW_TASK is needed because the activity is started from a
     * service context.
     */
    public boolean ensureOverlayPermission() {

        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            addOverlayViews();
        } else {
            if (Settings.canDrawOverlays(this)) {
                addOverlayViews();
            } else {
                result = false;
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        return result;
    }

    /**
     * Adds two windows: a zero-size, non-focusable TYPE_SYSTEM_OVERLAY view, then the full-screen
     * rootView as TYPE_SYSTEM_ALERT. detachLockScreenView removes both together.
     */
    public void addOverlayViews() {
        WindowManager backgroundWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int backFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // rootView stays focusable. NOT_TOUCH_MODAL passes touches outside the window to the
        // windows behind it, and WATCH_OUTSIDE_TOUCH still reports them to this window as
        // ACTION_OUTSIDE.
        int rootFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowManager.LayoutParams backViewParams = new WindowManager.LayoutParams(
                0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                backFlags,
                PixelFormat.TRANSLUCENT);

        backgroundWindowManager.addView(backgroundView, backViewParams);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                rootFlags,
                PixelFormat.TRANSLUCENT);

        // windowManager was assigned in initViews before ensureOverlayPermission ran, so it is set
        // here.
        windowManager.addView(rootView, params);
    }

    /**
     * windowManager and rootView must both exist before ensureOverlayPermission, because
     * addOverlayViews uses them. rootView is inflated without a parent, so its size comes from the
     * window layout params.
     */
    private void initViews() {
        backgroundView = new View(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.viewparent_lockscreen, null);

        if (ensureOverlayPermission()) {

            // The pager is attached after the windows are added; its pages are built when the
            // window lays it out.
            setupViewPager();

            // Android 3.x only dims the system bars with LOW_PROFILE. From 4.0 the navigation bar
            // is hidden and the layout goes full screen; IMMERSIVE_STICKY only takes effect from
            // API 19.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // Nothing was added: the settings screen was opened instead.
            windowManager = null;
        }
    }

    /**
     * Shared by onStartCommand and the pull-to-refresh listener's logic: a non-empty saved list
     * starts a weather request for element 0, and an empty one stops the service.
     */
    private void loadFirstLocation(boolean isFirstOpen) {
        List<ItemWeatherLocation> list = WeatherUtils.getSavedLocations();
        AppLog.debug(TAG, "ItemWeatherLocation size=" + list.size());
        if (list.size() > 0) {
            startWeatherService(list.get(0), isFirstOpen);
        } else {
            stopLockScreen();
        }
    }

    /**
     * Removes the windows and listeners before stopSelf, because this class has no onDestroy of
     * its own to do that cleanup.
     */
    private void stopLockScreen() {
        detachLockScreenView();
        stopSelf();
    }

    /**
     * WeatherService's handleLockScreenIntent reads only tab_index. With the value 0 it requests
     * location updates and loads tab 0, whose results arrive back here through the registry
     * listener.
     */
    private void startWeatherService(ItemWeatherLocation location, boolean isFirstOpen) {
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction(WeatherService.LOCK_SCREEN_ACTION);
        intent.putExtra("tab_index", 0);
        intent.putExtra("ItemWeatherLocation", location);
        startService(intent);
    }

    private void setupViewPager() {
        final SwipeButton swipeButton = (SwipeButton) rootView.findViewById(R.id.swipe_btn);
        // The swipe button closes the lock screen once it reaches its active state.
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                if (active) {
                    AppLog.debug(TAG, "service stopSelf");
                    stopLockScreen();
                }
            }
        });

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_page_indicator);
        pagerAdapter = new LockScreenPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        // pageCount is 2, so positions 0 and 1 are the only cases: the swipe button shows on the
        // lock page and is hidden on the content page.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    swipeButton.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    swipeButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Position 0 fills the first clock pair and any other position the second, then shows the time
     * at once so the page does not wait for the next minute tick.
     */
    private void bindTimeViews(ViewGroup item, int position) {
        if (position == 0) {
            timeView = (TextView) item.findViewById(R.id.tv_time);
            dateView = (TextView) item.findViewById(R.id.tv_date);
            dateView.setSelected(true);
            updateTimeAndDate(dateView, timeView);
        } else {
            secondTimeView = (TextView) item.findViewById(R.id.tv_time);
            secondDateView = (TextView) item.findViewById(R.id.tv_date);
            secondDateView.setSelected(true);
            updateTimeAndDate(secondDateView, secondTimeView);
        }
    }

    /**
     * In 24-hour mode the text is reformatted only when getCurrentTime splits into exactly two parts
     * on ':'. Otherwise the previous text is kept. For example, "14:05" is shown as "14 : 05".
     */
    private void updateTimeAndDate(TextView dateView, TextView timeView) {
        String timeNow = DateTimeUtils.getCurrentTime();
        String dateNow = DateTimeUtils.getCurrentDate();
        AppLog.debug(TAG, "timeNow=" + timeNow);
        AppLog.debug(TAG, "dateNow=" + dateNow);
        // The 12-hour text comes from WeatherUtils.to12HourFormat; the 24-hour branch is described
        // in the method comment.
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            timeView.setText(WeatherUtils.to12HourFormat(timeNow));
        } else {
            String[] times = timeNow.split(":");
            if (times.length == 2) {
                timeView.setText(times[0] + " : " + times[1]);
            }
        }
        // The date is set in both modes, even when the time text is kept.
        dateView.setText(dateNow);
    }

    /**
     * Returns true only when the root window was actually removed. Fields are nulled afterwards so
     * a second call does not remove it twice. The background overlay window goes with it.
     */
    public boolean detachLockScreenView() {
        boolean detached = false;
        AppLog.debug(TAG, "detachLockScreenView");
        // serviceStarted is reset, so a second call does not unregister timeTickReceiver twice.
        if (serviceStarted) {
            serviceStarted = false;
            // Undoes each registration made in initService.
            unregisterPhoneListener();
            unregisterReceiver(timeTickReceiver);
            WeatherListenerRegistry.getInstance().unregisterListener(WLockScreenActivity.class.getSimpleName());
        }
        // Both fields are null when the overlay was never added, so nothing is removed then and
        // false is returned.
        if (windowManager != null && rootView != null) {
            windowManager.removeView(rootView);
            windowManager.removeView(backgroundView);
            // weather results already posted would find no root view
            handler.removeCallbacksAndMessages(null);
            rootView = null;
            windowManager = null;
            detached = true;
        }
        return detached;
    }

    /**
     * Daily rows go to the content page (tag "PREFIX_LOCATION1"), taken from locationViews and
     * bound on the handler's thread.
     */
    @Override
    public void onDailyForecastLoaded(final List<HashMap<String, String>> list, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = locationViews.get("PREFIX_LOCATION1");
                pagerAdapter.bindDailyList(parent, list);
            }
        });

    }

    @Override
    public void onHourlyForecastLoaded(final List<HashMap<String, String>> list, int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // findViewWithTag searches the pager's children for the tag set in
                // instantiateItem; the hourly list lives on the content page.
                ViewGroup parent = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindHourlyList(parent, list);
            }
        });
    }

    @Override
    public void onCurrentWeatherLoaded(final HashMap<String, String> weatherData, int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The background image is chosen from the icon name in the "icon_url" value.
                final int rId = WeatherUtils.getBackgroundResId(WeatherUtils.getIconName(weatherData.get("icon_url")));
                ImageView backImgView = (ImageView) rootView.findViewById(R.id.lockscreen_background_weather);
                // The null check covers the case where findViewById finds no view with that id in
                // rootView.
                if (backImgView != null) {
                    backImgView.setBackgroundResource(rId);
                }
                // The single map is wrapped in a one-item list, because the binder methods take a
                // list and read element 0.
                final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                list.add(weatherData);
                final ViewGroup parent = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION1");
                final ViewGroup mainParent = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION0");
                // Current weather goes to both pages: a short summary on the lock page and the
                // full detail on the content page.
                pagerAdapter.bindLockCurrent(mainParent, list);
                pagerAdapter.bindCurrentWeather(parent, list);
            }
        });
    }

    @Override
    public void onSunTimesLoaded(final HashMap<String, String> sunData, int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                list.add(sunData);
                final ViewGroup parent = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindSunTimes(parent, list);
            }
        });
    }

    @Override
    public void onTodayTempsLoaded(final HashMap<String, String> todayTemps, int position) {
        AppLog.debug(TAG, "onLoadWeatherInfoFinished at Lockscreen todaysize=" + todayTemps.size());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final List<HashMap<String, String>> listTemps = new ArrayList<HashMap<String, String>>();
                listTemps.add(todayTemps);
                // The lock page also shows the location name most recently passed to
                // setLocationName.
                ViewGroup parent0 = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION0");
                pagerAdapter.bindMinMaxTempsWithLocation(parent0, listTemps);

                ViewGroup parent1 = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindMinMaxTemps(parent1, listTemps);
            }
        });

    }

    @Override
    public void onRefreshFinished(int position) {
        AppLog.debug(TAG, "onLoadWeatherInfoFinished at lock");
        // Called directly rather than through the handler, so the spinners are stopped on the
        // caller's thread.
        pagerAdapter.refreshRefreshLayouts();
    }

    @Override
    public void onLocationSelected(ItemWeatherLocation currentLocation) {
        // Only stores the name; it appears on the lock page at the next onTodayTempsLoaded.
        pagerAdapter.setLocationName(currentLocation.getName());
    }

    /**
     * Stops the lock screen when the phone rings.
     */
    private class CallStateListener extends PhoneStateListener {

        public CallStateListener() {
            super();
        }

        @Override
        public void onCallStateChanged(int state, String number) {
            super.onCallStateChanged(state, number);
            // Idle and off-hook states are only logged.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "callstate 3");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "callstate 111");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "callstate 2");
                    // An incoming call removes the overlay, so it does not cover the phone's call
                    // screen.
                    stopLockScreen();
                    break;
                default:
                    break;
            }
        }
    }

    private void registerPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state events start flowing to phoneStateListener here; LISTEN_NONE in
        // unregisterPhoneListener stops them.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }


    /**
     * Serves exactly two pages, the lock page and the weather content page, and binds weather maps
     * into the views of whichever page is passed in.
     */
    class LockScreenPagerAdapter extends PagerAdapter {

        /**
         * Shown as "-" until onLocationSelected supplies a name.
         */
        private String locationName = "-";
        private Context context;
        private LayoutInflater inflater;
        private int pageCount = 2;
        /**
         * Heights passed to addAdBanner for the lock page and the content page.
         */
        private static final int ADMOB_HEIGHT_LOCK = 132;
        private static final int ADMOB_HEIGHT_CONTENT = 280;
        /**
         * Kept so refreshRefreshLayouts can stop both spinners after a refresh.
         */
        private SwipeRefreshLayout lockRefreshLayout, contentRefreshLayout;

        public LockScreenPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AppLog.debug(TAG, "position=" + position);
            View pagerView = null;
            if (position == 0) {
                pagerView = createLockPage(container);
            } else {
                pagerView = createContentPage(container);
            }
            bindTimeViews((ViewGroup) pagerView, position);
            pagerView.setTag("PREFIX_LOCATION" + position);
            locationViews.put("PREFIX_LOCATION" + position, (ViewGroup) pagerView);
            container.addView(pagerView);
            return pagerView;
        }

        private View createLockPage(ViewGroup container) {
            View pagerView = inflater.inflate(R.layout.view_lockscreen, container, false);
            // The field is replaced with the new page's layout each time the page is built.
            lockRefreshLayout =
                    bindRefreshLayout(pagerView, lockRefreshLayout);
            ViewGroup adContainer = (ViewGroup) pagerView.findViewById(R.id.admob_holder);
            addAdBanner(adContainer, ADMOB_HEIGHT_LOCK);
            return pagerView;
        }

        private View createContentPage(ViewGroup container) {
            View pagerView = inflater.inflate(R.layout.content_weather, container, false);

            contentRefreshLayout =
                    bindRefreshLayout(pagerView, contentRefreshLayout);

            ViewGroup adContainer = (ViewGroup) pagerView.findViewById(R.id.admob_holder);
            addAdBanner(adContainer, ADMOB_HEIGHT_CONTENT);
            return pagerView;
        }

        private void addAdBanner(ViewGroup container, int adHeight) {
            // The banner slot is left empty.
        }

        /**
         * Finds the page's SwipeRefreshLayout. A pull starts a weather request for the first saved
         * location. With no saved location no request is sent, so the spinner is stopped at once
         * instead of waiting for onRefreshFinished.
         */
        private SwipeRefreshLayout bindRefreshLayout(View pagerView, SwipeRefreshLayout refreshLayout) {
            final SwipeRefreshLayout swipeLayout =
                    (SwipeRefreshLayout) pagerView.findViewById(R.id.container);
            swipeLayout.setColorSchemeResources(R.color.blue, R.color.green,
                    R.color.orange, R.color.purple);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> list = WeatherUtils.getSavedLocations();
                    AppLog.debug(TAG, "ItemWeatherLocation size=" + list.size());
                    if (list.size() > 0) {
                        startWeatherService(list.get(0), false);
                    } else {
                        WeatherUtils.stopRefreshing(swipeLayout);
                    }
                }
            });
            return swipeLayout;
        }

        /**
         * Reads only element 0. tags[i] pairs with views[i], so the key "tv_temp_max" goes to the
         * max view; ForecastBinder then fills the paired views from the weather map.
         */
        private void bindMinMaxTemps(ViewGroup parent, List<HashMap<String, String>> list) {
            final HashMap<String, String> weatherItems = list.get(0);
            TextView vMaxTemp = (TextView) parent.findViewById(R.id.tv_max_temp);
            TextView vMinTemp = (TextView) parent.findViewById(R.id.tv_min_temp);

            HashMap<String, TextView> cacheView = new HashMap<>();
            String[] tags = {"tv_temp_max", "tv_temp_min"};
            TextView[] views = {vMaxTemp, vMinTemp};
            cacheView.putAll(ForecastBinder.bindTextViews(cacheView, tags, views));
            ForecastBinder.bindConditions(cacheView, weatherItems);
        }

        /**
         * Same binding as bindMinMaxTemps, plus the stored location name in tv_location; used for
         * the lock page.
         */
        private void bindMinMaxTempsWithLocation(ViewGroup parent, List<HashMap<String, String>> list) {
            final HashMap<String, String> weatherItems = list.get(0);
            TextView vMaxTemp = (TextView) parent.findViewById(R.id.tv_max_temp);
            TextView vMinTemp = (TextView) parent.findViewById(R.id.tv_min_temp);

            TextView locationName = (TextView) parent.findViewById(R.id.tv_location);
            locationName.setText(this.locationName);

            HashMap<String, TextView> cacheView = new HashMap<>();
            String[] tags = {"tv_temp_max", "tv_temp_min"};
            TextView[] views = {vMaxTemp, vMinTemp};
            cacheView.putAll(ForecastBinder.bindTextViews(cacheView, tags, views));
            ForecastBinder.bindConditions(cacheView, weatherItems);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object pager) {
            // instantiateItem returns the page view itself as the key, so a plain equality check
            // is enough.
            return view.equals((View) pager);
        }

        /**
         * Binds the content page's detail fields from element 0. The tags and views arrays must
         * keep the same length and order, for example "tv_precip" with vPrecipitation. The same
         * icon is loaded into two image views.
         */
        public void bindCurrentWeather(ViewGroup parent, List<HashMap<String, String>> weatherList) {
            final HashMap<String, String> weatherItems = weatherList.get(0);
            TextView vHumidity = (TextView) parent.findViewById(R.id.tv_humidity);
            TextView vPrecipitation = (TextView) parent.findViewById(R.id.tv_precipitation);
            TextView vWindChill = (TextView) parent.findViewById(R.id.tv_wind_chill);
            TextView vDewPoint = (TextView) parent.findViewById(R.id.tv_dew_point);
            TextView vPressure = (TextView) parent.findViewById(R.id.tv_pressure);
            TextView vTemp = (TextView) parent.findViewById(R.id.tv_temp);
            TextView vWeatherStatus = (TextView) parent.findViewById(R.id.tv_wea_status);
            TextView vWind = (TextView) parent.findViewById(R.id.tv_wind);
            TextView vTempUnit = (TextView) parent.findViewById(R.id.tv_unit_temp);
            ImageView vWeatherIcon = (ImageView) parent.findViewById(R.id.iv_weather_icon_weatherly);
            ImageView detailIconWeather = (ImageView) parent.findViewById(R.id.iv_detail_weather_icon);

            HashMap<String, TextView> cacheView = new HashMap<>();
            String[] tags = {"tv_temp", "tv_wind", "tv_weather_status",
                    "tv_humidity", "tv_precip", "tv_wind_chill", "tv_dew_point", "tv_pressure"};
            TextView[] views = {vTemp, vWind, vWeatherStatus, vHumidity, vPrecipitation, vWindChill, vDewPoint, vPressure};
            cacheView.putAll(ForecastBinder.bindTextViews(cacheView, tags, views));
            ForecastBinder.bindConditions(cacheView, weatherItems);
            // The temperature unit label is styled by WeatherUtils, separately from the mapped
            // text views.
            WeatherUtils.applyUnitStyle(vTempUnit);

            WeatherUtils.loadWeatherIcon(context, vWeatherIcon, weatherItems.get("icon_url"));
            WeatherUtils.loadWeatherIcon(context, detailIconWeather, weatherItems.get("icon_url"));


        }

        public void bindSunTimes(ViewGroup parent, List<HashMap<String, String>> weatherList) {
            final HashMap<String, String> weatherItems = weatherList.get(0);
            TextView vSunSet = (TextView) parent.findViewById(R.id.tv_sunset);
            TextView vSunRise = (TextView) parent.findViewById(R.id.tv_sunrise);

            HashMap<String, TextView> cacheView = new HashMap<>();
            String[] tags = {"tv_sunrise", "tv_sunset"};
            TextView[] views = {vSunRise, vSunSet};
            cacheView.putAll(ForecastBinder.bindTextViews(cacheView, tags, views));
            ForecastBinder.bindConditions(cacheView, weatherItems);
        }

        /**
         * Each call builds a new horizontal adapter over an empty list, attaches it, then fills
         * the list and notifies the adapter. The "more" link is hidden on the lock screen.
         */
        public void bindHourlyList(ViewGroup parent, List<HashMap<String, String>> list) {
            TextView viewMore = (TextView) parent.findViewById(R.id.tv_more_hourly);
            viewMore.setVisibility(View.GONE);
            RecyclerView recyclerView = (RecyclerView) parent.findViewById(R.id.rv_weather_hourly);
            List<HourlyWeather> listHourlyItem = new ArrayList<>();
            final ForecastAdapter hourlyAdapter = new ForecastAdapter(context, listHourlyItem);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(hourlyAdapter);

            listHourlyItem.clear();
            listHourlyItem.addAll(ForecastBinder.buildHourlyItems(list));
            hourlyAdapter.notifyDataSetChanged();
        }

        public void bindDailyList(ViewGroup parent, List<HashMap<String, String>> list) {
            TextView viewMore = (TextView) parent.findViewById(R.id.tv_more_daily);
            viewMore.setVisibility(View.GONE);
            RecyclerView recyclerView = (RecyclerView) parent.findViewById(R.id.rv_weather_daily);
            // Nested scrolling is off so the vertical daily list scrolls with its surrounding
            // content instead of on its own.
            recyclerView.setNestedScrollingEnabled(false);

            List<DailyWeather> listDailyItem = new ArrayList<>();
            final DailyAdapter dailyAdapter = new DailyAdapter(context, listDailyItem);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(dailyAdapter);

            listDailyItem.clear();
            listDailyItem.addAll(ForecastBinder.toDailyList(list));
            dailyAdapter.notifyDataSetChanged();
        }


        /**
         * Lock-page summary: temperature, wind, status text and icon from element 0; status and
         * wind are selected so they can scroll as a marquee.
         */
        public void bindLockCurrent(ViewGroup parent, List<HashMap<String, String>> weatherList) {
            final HashMap<String, String> weatherItems = weatherList.get(0);
            TextView vTemp = (TextView) parent.findViewById(R.id.tv_temp);
            TextView vWeatherStatus = (TextView) parent.findViewById(R.id.tv_wea_status);
            vWeatherStatus.setSelected(true);
            TextView vWind = (TextView) parent.findViewById(R.id.tv_wind);
            vWind.setSelected(true);
            ImageView vWeatherIcon = (ImageView) parent.findViewById(R.id.iv_weather_icon);
            TextView vTempUnit = (TextView) parent.findViewById(R.id.tv_unit_temp);

            HashMap<String, TextView> cacheView = new HashMap<>();
            String[] tags = {"tv_temp", "tv_wind", "tv_weather_status"};
            TextView[] views = {vTemp, vWind, vWeatherStatus};
            cacheView.putAll(ForecastBinder.bindTextViews(cacheView, tags, views));
            ForecastBinder.bindConditions(cacheView, weatherItems);
            WeatherUtils.applyUnitStyle(vTempUnit);
            WeatherUtils.loadWeatherIcon(context, vWeatherIcon, weatherItems.get("icon_url"));
        }

        public void refreshRefreshLayouts() {
            WeatherUtils.stopRefreshing(lockRefreshLayout);
            WeatherUtils.stopRefreshing(contentRefreshLayout);
        }
    }


}
