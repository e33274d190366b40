/*
 * Shows a full-screen weather overlay above the lock screen and takes it away when it is swiped
 * off, when a call rings, or when no location is saved. onCreate builds the overlay (setupViews,
 * then WindowManager.addView), registers this activity with WeatherListenerRegistry under its
 * simple class name, listens for call state and registers a minute-tick receiver. onResume redraws
 * the clock and starts WeatherService for the first saved location. Results come back through the
 * WeatherResultListener callbacks, which post to the handler and bind into the two ViewPager
 * pages, found by the tags PREFIX_LOCATION0 and PREFIX_LOCATION1 set in instantiateItem.
 * dismissLockScreen undoes the registrations, removes the overlay and finishes the activity.
 */
package com.dallavan.weatherapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.adapters.DailyAdapter;
import com.dallavan.weatherapp.adapters.ForecastAdapter;
import com.dallavan.weatherapp.models.DailyWeather;
import com.dallavan.weatherapp.models.HourlyWeather;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.util.AdHelper;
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
 * What the user sees is overlayView, a separate window added through WindowManager; setContentView
 * is never called here, so the activity's own window has no content of its own.
 */
@SuppressWarnings("deprecation")
public class WLockScreenActivity extends AppCompatActivity implements WeatherService.WeatherResultListener {
    private static final String TAG = WLockScreenActivity.class.getSimpleName();

    /**
     * windowManager and overlayView are both non-null only while the overlay is attached;
     * dismissLockScreen nulls them after removeView, and onDestroy tests overlayView to tell
     * whether dismissal still has to run.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;

    /**
     * Clock views of page 0 (first) and page 1 (second). They stay null until the ViewPager
     * instantiates that page and bindPageViews looks them up, which is why the tick receiver and
     * onResume test them before use.
     */
    TextView firstTimeView;
    TextView firstDateView;
    TextView secondTimeView;
    TextView secondDateView;

    private ViewPager viewPager;
    private ImageView backgroundImageView;
    private CirclePageIndicator pageIndicator;

    /**
     * Serves the two pages; the weather callbacks call its bind methods with page roots found by
     * tag.
     */
    private WeatherPagerAdapter pagerAdapter;

    /**
     * Created in onCreate on the main thread; the data callbacks post their view work through it
     * so the views are touched on that thread.
     */
    private Handler handler = null;
    /**
     * Page root views keyed by their tag and filled by instantiateItem. onDailyForecastLoaded
     * reads page 1 from here, while the other callbacks search the pager with findViewWithTag.
     */
    private Map<String, ViewGroup> pageGroupsByTag = null;
    private CallStateListener callStateListener = null;

    /**
     * ACTION_TIME_TICK is broadcast by the system once a minute and reaches only receivers
     * registered in code, as onCreate does. Each tick redraws the clock on whichever pages already
     * exist; an exception from an update is printed and later ticks still run.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                try {
                    if (firstDateView != null) {
                        updateTimeAndDate(firstDateView, firstTimeView);
                    }
                    if (secondDateView != null) {
                        updateTimeAndDate(secondDateView, secondTimeView);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Picks window flags by API level: 21 and later get FLAG_LAYOUT_IN_SCREEN alone, below 14
     * FLAG_FULLSCREEN alone, and 14 through 20 hardware acceleration, fullscreen and
     * layout-in-screen together. On API 19, for example, the result has all three bits set.
     * initOverlayWindow assigns the result to layoutParams.flags, so it replaces the
     * watch-outside-touch and not-touch-modal flags given to the constructor.
     */
    public static int getLockScreenFlags(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                : (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? WindowManager.LayoutParams.FLAG_FULLSCREEN
                : (WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN));
    }

    /**
     * handler and pageGroupsByTag are created before the overlay is built, since pages
     * instantiated from it write into the map and the weather callbacks post to the handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        pageGroupsByTag = new HashMap<String, ViewGroup>();

        callStateListener = new CallStateListener();
        registerCallStateListener();
        initOverlayWindow();

        // Registered under the simple class name; dismissLockScreen unregisters with the same
        // string, so the two keys have to stay equal.
        WeatherListenerRegistry.getInstance().registerListener(this, WLockScreenActivity.class.getSimpleName());
        // Paired with unregisterReceiver in dismissLockScreen.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Builds the layout params for the overlay, creates overlayView through setupViews and
     * attaches it. setupViews has to run before addView, because overlayView is null until it
     * does.
     */
    private void initOverlayWindow() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // This second lookup, from the application context, replaces the one above and is the
        // manager that adds overlayView here and removes it in dismissLockScreen.
        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        getWindow().setAttributes(layoutParams);
        // The overlay is held in portrait and given the OPAQUE format, replacing the TRANSLUCENT
        // format passed to the constructor.
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.format = PixelFormat.OPAQUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the overlay uses window type TYPE_PHONE and below that
            // TYPE_SYSTEM_ERROR; either type is chosen here after the constructor value, so the
            // type passed to the constructor never reaches addView.
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        layoutParams.flags = getLockScreenFlags(this);
        setupViews();
        // dismissLockScreen is the only place that removes this view again.
        windowManager.addView(overlayView, layoutParams);
    }

    @Override
    protected void onDestroy() {
        // Destroyed without dismissLockScreen (by the system or a configuration change): the
        // listeners and the overlay window go with it.
        if (overlayView != null) {
            dismissLockScreen();
        }
        super.onDestroy();
    }

    /**
     * Every resume redraws the clock and sends a fresh weather request for the first saved
     * location.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Both updates sit inside the try so an exception from either one does not stop the
        // weather request below.
        try {
            if (firstDateView != null) {
                updateTimeAndDate(firstDateView, firstTimeView);
                updateTimeAndDate(secondDateView, secondTimeView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        loadWeatherData(false);
    }

    /**
     * Only the first saved location is shown: with three saved, list.get(0) is requested and the
     * other two are not. With none saved there is nothing to show, so the lock screen dismisses
     * itself at once.
     */
    private void loadWeatherData(boolean refresh) {
        List<ItemWeatherLocation> list = WeatherUtils.getSavedLocations();
        AppLog.log(TAG, "ItemWeatherLocation size=" + list.size());
        if (list.size() > 0) {
            requestWeatherUpdate(list.get(0), refresh);
        } else {
            dismissLockScreen();
        }
    }

    /**
     * Starts WeatherService with the lock-screen action, tab index 0 and the location as extras.
     * The answer comes later through the WeatherResultListener callbacks below, not as a return
     * value.
     */
    private void requestWeatherUpdate(ItemWeatherLocation weatherLocation, boolean refresh) {
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("com.service.weather.ACTION_WEATHER_LOCK_SCREEN");
        intent.putExtra("tab_index", 0);
        intent.putExtra("ItemWeatherLocation", weatherLocation);
        startService(intent);
    }

    /**
     * Inflates the overlay with no parent, since it becomes the root of its own window, wires the
     * swipe button to dismissal and connects the two-page pager to its circle indicator.
     */
    private void setupViews() {
        overlayView = LayoutInflater.from(this).inflate(R.layout.viewparent_lockscreen, null);
        final SwipeButton swipeButton = (SwipeButton) overlayView.findViewById(R.id.swipe_btn);
        swipeButton.setOnStateChangeListener(new OnStateChangeListener() {
            @Override
            public void onStateChange(boolean active) {
                // Only the change to active dismisses; a change back to inactive does nothing.
                if (active) {
                    dismissLockScreen();
                }
            }
        });

        viewPager = (ViewPager) overlayView.findViewById(R.id.view_pager);
        pageIndicator = (CirclePageIndicator) overlayView.findViewById(R.id.circle_page_indicator);
        pagerAdapter = new WeatherPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                AppLog.log(TAG, "onPageSelected=" + position);
                // The swipe button is visible on page 0 and hidden on page 1; these are the only
                // positions, because the adapter has two pages.
                if (position == 0) {
                    swipeButton.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    swipeButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                AppLog.log(TAG, "onPageScrolled=" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                AppLog.log(TAG, "onPageScrollStateChanged=" + state);
            }
        });
    }

    /**
     * Called from instantiateItem before the page is tagged and added. Position 0 fills the first
     * clock views and any other position the second; each then shows the current time at once
     * instead of waiting up to a minute for the next tick.
     */
    private void bindPageViews(ViewGroup pageView, int position) {
        if (position == 0) {
            firstTimeView = (TextView) pageView.findViewById(R.id.tv_time);
            firstDateView = (TextView) pageView.findViewById(R.id.tv_date);
            // A TextView marquee scrolls only while the view is selected, so selecting it lets a
            // long date scroll in layouts that ellipsize it as a marquee.
            firstDateView.setSelected(true);
            updateTimeAndDate(firstDateView, firstTimeView);
        } else {
            secondTimeView = (TextView) pageView.findViewById(R.id.tv_time);
            secondDateView = (TextView) pageView.findViewById(R.id.tv_date);
            secondDateView.setSelected(true);
            updateTimeAndDate(secondDateView, secondTimeView);
        }

    }

    /**
     * Reads the current time and date strings from DateTimeUtils and writes them out; the date is
     * always set. In 24-hour mode the time is split on colons and shown with spaced separators
     * only when it has exactly two parts: "14:05" becomes "14 : 05", while "14:05:30" has three
     * parts and leaves the time view as it was.
     */
    private void updateTimeAndDate(TextView dateView, TextView timeView) {
        String timeNow = DateTimeUtils.getCurrentTime();
        String dateNow = DateTimeUtils.getCurrentDate();
        AppLog.log(TAG, "timeNow=" + timeNow);
        AppLog.log(TAG, "dateNow=" + dateNow);
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            timeView.setText(WeatherUtils.to12HourFormat(timeNow));
        } else {
            String times[] = timeNow.split(":");
            if (times.length == 2) {
                timeView.setText(times[0] + " : " + times[1]);
            }
        }

        dateView.setText(dateNow);
    }

    /**
     * Undoes onCreate: clears the background image, stops the call listener, the tick receiver and
     * the registry listener, removes the overlay and finishes. It returns true only when the
     * overlay was still attached and was removed here. On a second run unregisterReceiver throws
     * for the receiver already removed, the catch takes the exception and the result is false, so
     * the swipe button, a ringing call and onDestroy can each reach this method.
     */
    public boolean dismissLockScreen() {
        boolean result = false;
        try {
            if (backgroundImageView != null) {
                // Drops the background drawable set by onCurrentWeatherLoaded.
                backgroundImageView.setImageBitmap(null);
            }
            unregisterCallStateListener();
            unregisterReceiver(timeTickReceiver);
            WeatherListenerRegistry.getInstance().unregisterListener(WLockScreenActivity.class.getSimpleName());
            if (windowManager != null && overlayView != null) {
                windowManager.removeView(overlayView);
                overlayView = null;
                windowManager = null;
                // The check avoids calling finish twice when dismissal runs again while the
                // activity is already finishing, or ending the activity recreated after a
                // configuration change.
                if (!isFinishing() && !isChangingConfigurations()) {
                    finish();
                }
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * None of the callbacks below read tabIndex; the lock screen only ever requests tab 0. This
     * one binds the daily list into page 1, taken from pageGroupsByTag rather than searched in the
     * pager.
     */
    @Override
    public void onDailyForecastLoaded(final List<HashMap<String, String>> weatherList, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // "PREFIX_LOCATION" + 1 gives "PREFIX_LOCATION1", the tag of the detail page.
                ViewGroup viewGroup = pageGroupsByTag.get("PREFIX_LOCATION" + 1);
                pagerAdapter.bindDailyForecast(viewGroup, weatherList);
            }
        });
    }

    /**
     * Binds the hourly list into page 1, found in the pager by its tag.
     */
    @Override
    public void onHourlyForecastLoaded(final List<HashMap<String, String>> weatherList, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup viewGroup = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION" + 1);
                pagerAdapter.bindHourlyForecast(viewGroup, weatherList);
            }
        });
    }

    /**
     * Turns icon_url, through its icon name, into a background drawable for the whole overlay,
     * then binds the same reading twice: the short form on page 0 and the full detail on page 1.
     * The background step has its own try, so a failure there still lets both pages bind.
     */
    @Override
    public void onCurrentWeatherLoaded(final HashMap<String, String> weather, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int id = WeatherUtils.getBackgroundResId(WeatherUtils.getIconName(weather.get("icon_url")));
                    backgroundImageView = (ImageView) overlayView.findViewById(R.id.lockscreen_background_weather);
                    if (backgroundImageView != null) {
                        backgroundImageView.setImageResource(id);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The bind methods take a list and read only index 0, so the single map is wrapped
                // in a one-item list.
                List<HashMap<String, String>> weatherList = new ArrayList<HashMap<String, String>>();
                weatherList.add(weather);
                ViewGroup viewGroup = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION" + 1);
                ViewGroup firstPage = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION0");
                pagerAdapter.bindCompactWeather(firstPage, weatherList);
                pagerAdapter.bindCurrentWeather(viewGroup, weatherList);
            }
        });
    }

    /**
     * Sunrise and sunset go onto page 1 only.
     */
    @Override
    public void onSunTimesLoaded(final HashMap<String, String> sunTimes, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, String>> weatherList = new ArrayList<HashMap<String, String>>();
                weatherList.add(sunTimes);
                ViewGroup viewGroup = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindSunTimes(viewGroup, weatherList);
            }
        });
    }

    /**
     * Page 0 gets the temperature range plus the stored location name, page 1 the range only. The
     * size is logged before posting, on the calling thread.
     */
    @Override
    public void onTodayTempsLoaded(final HashMap<String, String> temperatures, int tabIndex) {
        AppLog.log(TAG, "onLoadWeatherInfoFinished at Lockscreen todaysize=" + temperatures.size());
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<HashMap<String, String>> weatherList = new ArrayList<HashMap<String, String>>();
                weatherList.add(temperatures);
                ViewGroup viewGroup = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION0");
                pagerAdapter.bindTempRangeAndName(viewGroup, weatherList);
                ViewGroup viewGroup2 = (ViewGroup) viewPager.findViewWithTag("PREFIX_LOCATION1");
                pagerAdapter.bindTempRange(viewGroup2, weatherList);
            }
        });
    }

    /**
     * Stops the spinner on both pages' refresh layouts. Unlike the data callbacks, it runs
     * directly instead of posting to the handler.
     */
    @Override
    public void onRefreshFinished(int tabIndex) {
        AppLog.log(TAG, "onLoadWeatherInfoFinished at lock");
        pagerAdapter.refreshPages();
    }

    /**
     * Only stores the name. It reaches the screen the next time bindTempRangeAndName runs from
     * onTodayTempsLoaded; until a name arrives, page 0 shows "-".
     */
    @Override
    public void onLocationSelected(ItemWeatherLocation weatherLocation) {
        pagerAdapter.setLocationName(weatherLocation.getName());
    }

    /**
     * Serves exactly two pages: position 0 is the compact current-weather page with the clock and
     * swipe button, position 1 the detail page with the forecast lists. Each page gets its tag and
     * a map entry when it is instantiated, which is how the activity's callbacks find the page to
     * bind into.
     */
    class WeatherPagerAdapter extends PagerAdapter {
        private int pageCount = 2;
        private Context context;
        private LayoutInflater inflater;

        private static final int SMALL_AD_HEIGHT = 132;
        private static final int LARGE_AD_HEIGHT = 280;
        private String locationName = "-";
        /**
         * Refresh layouts of page 0 and page 1, kept so refreshPages can stop both spinners; each
         * stays null until its page is instantiated.
         */
        private SwipeRefreshLayout topRefreshLayout, bottomRefreshLayout;

        public WeatherPagerAdapter(Context context) {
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

        /**
         * The order matters: bindPageViews looks up the clock views, the tag and the map entry
         * make the page findable by the weather callbacks, and only then is the page added to the
         * container. The view itself is returned as the page key, which isViewFromObject compares
         * against.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AppLog.log(TAG, "position=" + position);
            View rootView = null;
            if (position == 0) {
                rootView = createCurrentPage(container);
            } else {
                rootView = createDetailPage(container);
            }
            bindPageViews((ViewGroup) rootView, position);
            rootView.setTag("PREFIX_LOCATION" + position);
            pageGroupsByTag.put("PREFIX_LOCATION" + position, (ViewGroup) rootView);
            container.addView(rootView);
            return rootView;
        }

        /**
         * Inflates page 0 without attaching it, since instantiateItem adds it, keeps its refresh
         * layout as topRefreshLayout and starts an ad load into its holder.
         */
        private View createCurrentPage(ViewGroup container) {
            View rootView = inflater.inflate(R.layout.view_lockscreen, container, false);
            topRefreshLayout = setupRefresh(rootView, topRefreshLayout);
            ViewGroup adViewHolder = (ViewGroup) rootView.findViewById(R.id.admob_holder);
            loadAdBanner(adViewHolder, SMALL_AD_HEIGHT, getString(R.string.native_advanced_admob));
            return rootView;
        }

        /**
         * Same as createCurrentPage for page 1, keeping the refresh layout as bottomRefreshLayout.
         */
        private View createDetailPage(ViewGroup container) {
            View rootView = inflater.inflate(R.layout.content_weather, container, false);
            bottomRefreshLayout = setupRefresh(rootView, bottomRefreshLayout);
            ViewGroup adViewHolder = (ViewGroup) rootView.findViewById(R.id.admob_holder);
            loadAdBanner(adViewHolder, LARGE_AD_HEIGHT, getString(R.string.native_advanced_admob));
            return rootView;
        }

        /**
         * Picks the first two boolean arguments from the parity of the current time in
         * milliseconds: an even value such as 1000 passes true, false, and an odd one such as 1001
         * passes false, true. The holder has to be a FrameLayout, or the cast throws
         * ClassCastException.
         */
        private void loadAdBanner(ViewGroup adViewHolder, int adHeight, String adUnitId) {
            boolean inEven = System.currentTimeMillis() % 2 == 0;
            AdHelper.loadNativeAd(context, (FrameLayout) adViewHolder, inEven, !inEven, true);
        }

        /**
         * Finds the page's SwipeRefreshLayout by the id container, sets its four spinner colours
         * and makes a pull send a new request for the first saved location. The caller stores the
         * returned layout so refreshPages can stop it later.
         */
        private SwipeRefreshLayout setupRefresh(View rootView, SwipeRefreshLayout swipeRefreshLayout) {
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container);
            refreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.purple);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> list = WeatherUtils.getSavedLocations();
                    AppLog.log(TAG, "ItemWeatherLocation size=" + list.size());
                    // With no saved location no request is sent, so no result will stop the
                    // spinner; it is stopped here and the lock screen stays, unlike in
                    // loadWeatherData.
                    if (list.size() > 0) {
                        requestWeatherUpdate(list.get(0), false);
                    } else {
                        WeatherUtils.stopRefreshing(refreshLayout);
                    }
                }
            });
            return refreshLayout;
        }

        /**
         * Fills the max and min temperature views of a page from the first map in the list. The
         * key array and the view array are in the same order, max then min, and have to stay
         * matched when a field is added.
         */
        private void bindTempRange(ViewGroup pageContainer, List<HashMap<String, String>> weatherList) {
            HashMap<String, String> weatherItems = weatherList.get(0);
            TextView tvMaxTemp = (TextView) pageContainer.findViewById(R.id.tv_max_temp);
            TextView tvMinTemp = (TextView) pageContainer.findViewById(R.id.tv_min_temp);
            HashMap<String, TextView> viewHolder = new HashMap<>();
            TextView views[] = new TextView[]{tvMaxTemp, tvMinTemp};
            viewHolder.putAll(ForecastBinder.bindTextViews(viewHolder, new String[]{"tv_temp_max", "tv_temp_min"}, views));
            ForecastBinder.bindConditions(viewHolder, weatherItems);
        }

        /**
         * Same as bindTempRange, plus the stored location name in tv_location; it is only used for
         * page 0, whose layout has that view.
         */
        private void bindTempRangeAndName(ViewGroup pageContainer, List<HashMap<String, String>> weatherList) {
            HashMap<String, String> weatherItems = weatherList.get(0);
            TextView tvMaxTemp = (TextView) pageContainer.findViewById(R.id.tv_max_temp);
            TextView tvMinTemp = (TextView) pageContainer.findViewById(R.id.tv_min_temp);
            TextView tvLocation = (TextView) pageContainer.findViewById(R.id.tv_location);
            tvLocation.setText(locationName);
            HashMap<String, TextView> viewHolder = new HashMap<>();
            TextView views[] = new TextView[]{tvMaxTemp, tvMinTemp};
            viewHolder.putAll(ForecastBinder.bindTextViews(viewHolder, new String[]{"tv_temp_max", "tv_temp_min"}, views));
            ForecastBinder.bindConditions(viewHolder, weatherItems);
        }

        /**
         * Undoes the addView in instantiateItem.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals((View) object);
        }

        /**
         * Fills page 1's detail fields from the first map: eight text views matched in order to
         * eight keys, the unit label styled by WeatherUtils, and the same icon_url loaded into
         * both icon views.
         */
        public void bindCurrentWeather(ViewGroup pageContainer, List<HashMap<String, String>> weatherList) {
            HashMap<String, String> weatherItems = weatherList.get(0);
            TextView tvHumidity = (TextView) pageContainer.findViewById(R.id.tv_humidity);
            TextView tvPrecipitation = (TextView) pageContainer.findViewById(R.id.tv_precipitation);
            TextView tvWindChill = (TextView) pageContainer.findViewById(R.id.tv_wind_chill);
            TextView tvDewPoint = (TextView) pageContainer.findViewById(R.id.tv_dew_point);
            TextView tvPressure = (TextView) pageContainer.findViewById(R.id.tv_pressure);
            TextView tvTemp = (TextView) pageContainer.findViewById(R.id.tv_temp);
            TextView tvWeaStatus = (TextView) pageContainer.findViewById(R.id.tv_wea_status);
            TextView tvWind = (TextView) pageContainer.findViewById(R.id.tv_wind);
            TextView tvUnitTemp = (TextView) pageContainer.findViewById(R.id.tv_unit_temp);
            ImageView ivIconWeatherly = (ImageView) pageContainer.findViewById(R.id.iv_weather_icon_weatherly);
            ImageView ivDetailWeaIcon = (ImageView) pageContainer.findViewById(R.id.iv_detail_weather_icon);
            HashMap<String, TextView> viewHolder = new HashMap<>();
            TextView views[] = new TextView[]{tvTemp, tvWind, tvWeaStatus, tvHumidity, tvPrecipitation, tvWindChill, tvDewPoint, tvPressure};
            viewHolder.putAll(ForecastBinder.bindTextViews(viewHolder, new String[]{"tv_temp", "tv_wind", "tv_weather_status", "tv_humidity", "tv_precip", "tv_wind_chill", "tv_dew_point", "tv_pressure"}, views));
            ForecastBinder.bindConditions(viewHolder, weatherItems);
            WeatherUtils.applyUnitStyle(tvUnitTemp);
            WeatherUtils.loadWeatherIcon(context, ivIconWeatherly, weatherItems.get("icon_url"));
            WeatherUtils.loadWeatherIcon(context, ivDetailWeaIcon, weatherItems.get("icon_url"));
        }

        public void bindSunTimes(ViewGroup pageContainer, List<HashMap<String, String>> weatherList) {
            HashMap<String, String> weatherItems = weatherList.get(0);
            TextView tvSunset = (TextView) pageContainer.findViewById(R.id.tv_sunset);
            TextView tvSunrise = (TextView) pageContainer.findViewById(R.id.tv_sunrise);
            HashMap<String, TextView> viewHolder = new HashMap<>();
            TextView views[] = new TextView[]{tvSunrise, tvSunset};
            viewHolder.putAll(ForecastBinder.bindTextViews(viewHolder, new String[]{"tv_sunrise", "tv_sunset"}, views));
            ForecastBinder.bindConditions(viewHolder, weatherItems);
        }

        /**
         * Hides the tv_more_hourly link and builds a new horizontal adapter on every call. The
         * list is filled after the adapter is attached, and notifyDataSetChanged then tells the
         * adapter its items changed.
         */
        public void bindHourlyForecast(ViewGroup pageContainer, List<HashMap<String, String>> weatherList) {
            TextView tv = (TextView) pageContainer.findViewById(R.id.tv_more_hourly);
            tv.setVisibility(View.GONE);
            RecyclerView rvHourlyForecast = (RecyclerView) pageContainer.findViewById(R.id.rv_weather_hourly);
            List<HourlyWeather> listHourly = new ArrayList<>();

            ForecastAdapter hourlyWeatherAdapter = new ForecastAdapter(context, listHourly);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            rvHourlyForecast.setLayoutManager(layoutManager);
            rvHourlyForecast.setAdapter(hourlyWeatherAdapter);

            listHourly.clear();
            listHourly.addAll(ForecastBinder.buildHourlyItems(weatherList));
            hourlyWeatherAdapter.notifyDataSetChanged();
        }

        /**
         * Vertical counterpart of bindHourlyForecast for the daily list, with tv_more_daily hidden
         * and nested scrolling turned off on the RecyclerView.
         */
        public void bindDailyForecast(ViewGroup pageContainer, List<HashMap<String, String>> weatherList) {
            TextView tv = (TextView) pageContainer.findViewById(R.id.tv_more_daily);
            tv.setVisibility(View.GONE);
            RecyclerView rvForecast = (RecyclerView) pageContainer.findViewById(R.id.rv_weather_daily);
            rvForecast.setNestedScrollingEnabled(false);
            List<DailyWeather> lists = new ArrayList<>();

            DailyAdapter dailyWeatherAdapter = new DailyAdapter(context, lists);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            rvForecast.setLayoutManager(layoutManager);
            rvForecast.setAdapter(dailyWeatherAdapter);

            lists.clear();
            lists.addAll(ForecastBinder.toDailyList(weatherList));
            dailyWeatherAdapter.notifyDataSetChanged();
        }

        /**
         * Fills page 0 with temperature, wind and status from the first map, styles the unit label
         * and loads the icon into iv_weather_icon; the status and wind views are selected so they
         * can scroll as marquees.
         */
        public void bindCompactWeather(ViewGroup pageContainer, List<HashMap<String, String>> weatherList) {
            HashMap<String, String> weatherItems = weatherList.get(0);
            TextView tvTemp = (TextView) pageContainer.findViewById(R.id.tv_temp);
            TextView tvWeaStatus = (TextView) pageContainer.findViewById(R.id.tv_wea_status);
            tvWeaStatus.setSelected(true);
            TextView tvWind = (TextView) pageContainer.findViewById(R.id.tv_wind);
            tvWind.setSelected(true);
            ImageView ivIconWeatherly = (ImageView) pageContainer.findViewById(R.id.iv_weather_icon);
            TextView tvUnitTemp = (TextView) pageContainer.findViewById(R.id.tv_unit_temp);
            HashMap<String, TextView> viewHolder = new HashMap<>();
            TextView views[] = new TextView[]{tvTemp, tvWind, tvWeaStatus};
            viewHolder.putAll(ForecastBinder.bindTextViews(viewHolder, new String[]{"tv_temp", "tv_wind", "tv_weather_status"}, views));
            ForecastBinder.bindConditions(viewHolder, weatherItems);
            WeatherUtils.applyUnitStyle(tvUnitTemp);
            WeatherUtils.loadWeatherIcon(context, ivIconWeatherly, weatherItems.get("icon_url"));
        }

        /**
         * Called from onRefreshFinished; stops both pages' spinners whichever page started the
         * pull.
         */
        public void refreshPages() {
            WeatherUtils.stopRefreshing(topRefreshLayout);
            WeatherUtils.stopRefreshing(bottomRefreshLayout);
        }
    }

    /**
     * Registers for call state through TelephonyManager; CallStateListener dismisses the lock
     * screen when a call rings.
     */
    private void registerCallStateListener() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneMgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE ends all callbacks to this listener.
     */
    private void unregisterCallStateListener() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (callStateListener != null) {
            phoneMgr.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Only CALL_STATE_RINGING acts, by dismissing the overlay; the idle and off-hook states are
     * just logged.
     */
    private class CallStateListener extends PhoneStateListener {
        public CallStateListener() {

        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "callstate 3");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "callstate 2");
                    dismissLockScreen();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "callstate 111");
                    break;
            }
        }
    }
}
