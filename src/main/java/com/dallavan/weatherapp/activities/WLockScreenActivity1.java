/*
 * Shows a weather lock screen as a full-screen overlay view added through WindowManager, not
 * through the activity's content view. onCreate registers a call-state listener, builds the
 * overlay, registers this activity as a WeatherService result listener and starts the minute-tick
 * receiver. onResume asks WeatherService for the first saved location's weather. Results come back
 * through listener callbacks, each posted to the handler, and fill the view fields that the
 * pager's single page assigns in initViews. onRefreshFinished then draws the sun arc, stops the
 * spinner, loads ads and sets the background. dismissLockScreen removes the overlay and
 * unregisters everything once, whether it is triggered by the swipe button, a ringing call, no
 * saved locations or onDestroy.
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
import android.support.v4.content.ContextCompat;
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
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallavan.weatherapp.adapters.ForecastAdapter;
import com.dallavan.weatherapp.customviews.MultiSwipeRefreshLayout;
import com.dallavan.weatherapp.customviews.SunriseView;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.AdHelper;
import com.dallavan.weatherapp.util.ForecastBinder;
import com.dallavan.weatherapp.util.WeatherIconCache;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.dallavan.weatherapp.util.DateTimeUtils;
import com.dallavan.weatherapp.models.HourlyWeather;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.ebanx.swipebtn.OnStateChangeListener;
import com.ebanx.swipebtn.SwipeButton;
import com.weatherteam.rainforecast.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WLockScreenActivity1 extends AppCompatActivity
        implements WeatherService.WeatherResultListener {
    private static final String TAG = WLockScreenActivity1.class.getSimpleName();
    /**
     * Holder for the second native ad, assigned in initViews and loaded with enable false in
     * onRefreshFinished, unlike adHolder.
     */
    private FrameLayout smallAdHolder;


    /**
     * Picks flags by API level: 21 and up gets only FLAG_LAYOUT_IN_SCREEN, below 14 only
     * FLAG_FULLSCREEN, and 14 to 20 all three combined. createWindow assigns the result to
     * layoutParams.flags outright, so it replaces the WATCH_OUTSIDE_TOUCH and NOT_TOUCH_MODAL
     * flags passed to the constructor.
     */
    public static int getWindowFlags(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            return WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
    }

    /**
     * On KitKat and later, makes the status bar translucent and pads the tops of two layouts by a
     * fixed 24dp so their content starts below it. Both layouts are looked up through the
     * activity's own view hierarchy, not through rootView.
     */
    private void applyTranslucentStatusBar() {
        //for translucent status bar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout parent_content = (LinearLayout) findViewById(R.id.parent_content_weather);
            int statusBarHeight = WeatherUtils.dpToPx(this, 24);
            parent_content.setPadding(0, statusBarHeight, 0, 0);
            LinearLayout parent_navigationbar = (LinearLayout) findViewById(R.id.parent_navigationbar);
            parent_navigationbar.setPadding(0, statusBarHeight, 0, 0);

        }
    }

    /**
     * Only a ringing call has an effect: it removes the lock screen so the call can be handled.
     * The idle and off-hook states are only logged.
     */
    private class CallStateListener extends PhoneStateListener {

        public CallStateListener() {

        }

        @Override
        public void onCallStateChanged(int state, String number) {
            super.onCallStateChanged(state, number);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "callstate 3");

                    // do nothing
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(TAG, "callstate 111");
                    //A call is dialing, active or on hold
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "callstate 2");

                    dismissLockScreen();
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Set in createWindow and cleared with rootView in dismissLockScreen. A non-null pair means
     * the overlay is attached, which is the guard that makes a second dismiss a no-op.
     */
    private WindowManager windowManager;
    private View rootView;
    /**
     * Window parameters for the overlay view, built and then mostly overridden in createWindow.
     */
    private WindowManager.LayoutParams layoutParams;

    private ImageView backgroundImage;
    private TextView locationName;
    private SwipeRefreshLayout refreshLayout;

    private TextView tempText;

    private RecyclerView hourlyList;
    private RecyclerView dailyList;
    private TextView moreHourlyText;
    private TextView moreDailyText;
    private TextView unitTempText;
    private TextView highLowText;

    /**
     * Clock views of page 0 (primary) and of any other page (secondary), assigned by bindTimeViews
     * and refreshed by timeTickReceiver and onResume.
     */
    TextView primaryTime;
    TextView primaryDate;
    TextView secondaryTime;
    TextView secondaryDate;

    private ImageView headerIcon;
    private TextView statusText;
    private TextView timeText;
    private TextView windText;

    private ViewGroup adHolder;

    private SunriseView sunriseView;
    private LinearLayout footerExt;
    private LinearLayout headerPinned;
    private ImageView blurredBackground;

    private ViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;

    /**
     * Icon URL from the latest current-weather result, also cached in WeatherIconCache for
     * updateBackground.
     */
    public String iconUrl = null;

    /**
     * Pages keyed "PREFIX_LOCATION" plus their position, filled by
     * WeatherPagerAdapter.instantiateItem.
     */
    private Map<String, ViewGroup> pageViews = null;

    private CallStateListener callStateListener = null;

    /**
     * Created in createRootView during onCreate, so it is bound to the main looper and every
     * service callback posts its view update there.
     */
    private Handler handler = null;

    private ForecastAdapter dailyAdapter;
    /**
     * Owned by dailyAdapter. It stays null until initViews runs and is afterwards cleared and
     * refilled in place so the adapter keeps the same list.
     */
    private List<HourlyWeather> dailyItems = null;

    private ForecastAdapter hourlyAdapter;
    private List<HourlyWeather> hourlyItems = null;

    /**
     * Never reassigned, so it stays 0. updateCurrentWeather uses it as the WeatherIconCache key,
     * which matches updateBackground reading key 0.
     */
    private int pageIndex = 0;

    private boolean loaded = false;

    /**
     * Formatted sunrise and sunset times from updateSunTimes. They stay empty until sun times
     * arrive and are consumed by updateSunrise.
     */
    private String sunriseText = "";
    private String sunsetText = "";

    /**
     * Local time of the location from updateTodayTemps, passed to the sunrise view so it can place
     * the current moment.
     */
    private String localTime = "";

    /**
     * Receives the once-a-minute time tick between onCreate and dismissLockScreen. Each clock pair
     * is updated only if its page has been bound, and any exception is printed rather than
     * propagated.
     */
    BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                try {
                    if (primaryDate != null) {
                        updateTimeAndDate(primaryDate, primaryTime);
                    }
                    if (secondaryDate != null) {
                        updateTimeAndDate(secondaryDate, secondaryTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the pager built in createWindow starts instantiating pages into it.
        this.pageViews = new HashMap<String, ViewGroup>();

        // Created before registering, because registerCallStateListener passes this field to the
        // TelephonyManager.
        this.callStateListener = new CallStateListener();
        registerCallStateListener();
        createWindow();
        // The simple class name is the registry key, and dismissLockScreen unregisters with the
        // same key.
        WeatherListenerRegistry.getInstance().registerListener(this, WLockScreenActivity1.class.getSimpleName());
        this.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    /**
     * Builds the overlay window parameters, then replaces the type, size, format and flags before
     * adding rootView as its own window. On Lollipop and later the type is TYPE_PHONE, and earlier
     * TYPE_SYSTEM_ERROR.
     */
    private void createWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams
                (WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams
                        .FILL_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);

        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        // Applies the parameters as built by the constructor to the activity's own window as well.
        getWindow().setAttributes(layoutParams);

        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Replaces the TRANSLUCENT format given to the constructor.
        layoutParams.format = PixelFormat.OPAQUE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        // Overwrites all earlier flags with the API-dependent set from getWindowFlags.
        layoutParams.flags = getWindowFlags(this);


        // Must run before addView, since rootView is null until createRootView inflates it.
        createRootView();


        windowManager.addView(rootView, layoutParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the clocks up to date on every resume, but only when page 0 has been bound.
        // Failures are printed, not thrown.
        try {
            if (primaryDate != null) {
                updateTimeAndDate(primaryDate, primaryTime);
                updateTimeAndDate(secondaryDate, secondaryTime);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        this.loadWeather(false);
    }

    /**
     * Only the first saved location is used. With zero saved locations, size is 0 and the overlay
     * is removed and the activity finishes instead of loading.
     */
    private void loadWeather(boolean forceLoad) {
        List<ItemWeatherLocation> items = WeatherUtils.getSavedLocations();
        AppLog.log(TAG, "ItemWeatherLocation size=" + items.size());
        if (items.size() > 0) {
            startWeatherService(items.get(0), forceLoad);
        } else dismissLockScreen();
    }

    /**
     * Sends the lock-screen action with tab index 0 and the location. Results arrive through the
     * WeatherResultListener callbacks registered in onCreate, not through a return value.
     */
    private void startWeatherService(ItemWeatherLocation item, boolean forceLoad) {
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("com.service.weather.ACTION_WEATHER_LOCK_SCREEN");
        intent.putExtra("tab_index", 0);
        intent.putExtra("ItemWeatherLocation", item);
        this.startService(intent);
    }

    /**
     * Creates the handler first so later callbacks can post to it, inflates the overlay, wires the
     * swipe button to dismiss once it becomes active, and sets up the single-page pager. The blur
     * starts at 0.5 alpha, the same floor the scroll listener keeps.
     */
    private void createRootView() {
        handler = new Handler();
        rootView = LayoutInflater.from(this).inflate(R.layout.viewparent_lockscreen, null);
        ((SwipeButton) rootView.findViewById(R.id.swipe_btn))
                .setOnStateChangeListener(new OnStateChangeListener() {
                    @Override
                    public void onStateChange(boolean active) {
                        if (active) {
                            dismissLockScreen();
                        }
                    }
                });
        backgroundImage = (ImageView) rootView.findViewById(R.id.lockscreen_background_weather);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        pagerAdapter = new WeatherPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        blurredBackground = (ImageView) rootView.findViewById(R.id.iv_background_blurred);
        blurredBackground.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));
        setBlurAlpha(0.5f);


    }

    /**
     * Adds shiftPixels to the header's current top margin and keeps the other margins. For
     * example, a top margin of 10 shifted by 888 becomes 898.
     */
    private void shiftHeader(int shiftPixels) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerPinned.getLayoutParams();
        int top = layoutParams.topMargin + shiftPixels;
        layoutParams.setMargins(layoutParams.leftMargin, top, layoutParams.rightMargin, layoutParams.bottomMargin);
    }

    /**
     * Registers a one-shot layout listener. It removes itself before shifting, because otherwise
     * every later layout pass would add the offset again.
     */
    private void adjustHeaderOffset(boolean adjustEnabled) {
        if (adjustEnabled) {
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Before Jelly Bean the removal method has the older name
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        headerPinned.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        headerPinned.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    Log.d("onGlobalLayout", "height=" + headerPinned.getMeasuredHeight());
                    shiftHeader(getHeaderOffset());
                }
            };
            addLayoutListener(headerPinned, listener);
        }
    }

    private void setBlurAlpha(float alpha) {
        blurredBackground.setAlpha(alpha);
    }

    /**
     * Ties blur opacity to vertical scroll. With a 1920px screen and a 72px status bar, the limit
     * is 888. A scroll of 200 gives 0.225, clamped to 0.5. A scroll of 600 gives about 0.68, and
     * 888 or more gives 1. A scroll of 0 leaves the alpha as it was.
     */
    private void setupScrollListener(View root, boolean enable) {
        if (enable) {
            final ScrollView scrollView = (ScrollView) root.findViewById(R.id.nested_scroll_view);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                public void onScrollChanged() {

                    int yScrollPos = scrollView.getScrollY();

                    // fade the blurred background in as the content scrolls up, never below half opacity
                    if (yScrollPos != 0) {
                        int limitOfAlphaPos = getHeaderOffset();
                        float ratio = (yScrollPos * 1.0f) / limitOfAlphaPos;
                        float newAlpha = 0.5f;
                        AppLog.log("onScrollChange2", limitOfAlphaPos, yScrollPos, ratio);
                        // Sets full opacity only if it is not already 1, which avoids redundant
                        // updates while scrolling past the limit.
                        if (yScrollPos >= limitOfAlphaPos && Float.compare(blurredBackground.getAlpha(), 1f) != 0) {
                            newAlpha = 1f;
                            setBlurAlpha(newAlpha);
                        } else if (yScrollPos < limitOfAlphaPos) {
                            newAlpha = (yScrollPos * 1f) / limitOfAlphaPos;
                            if (Float.compare(newAlpha, 0.5f) < 0) {
                                newAlpha = 0.5f;
                            }
                            setBlurAlpha(newAlpha);

                        }
                    }
                }
            });
        }
    }

    /**
     * Applies a non-reversed linear layout in the given orientation and disables nested scrolling,
     * so the list does not take part in the surrounding scroll view's nested scrolling.
     */
    private void setupList(Context context, RecyclerView list, RecyclerView.Adapter adapter, int orient) {
        list.setLayoutManager(new LinearLayoutManager(context, orient, false));
        list.setAdapter(adapter);
        list.setNestedScrollingEnabled(false);
    }

    /**
     * Maps a label string resource id to its inflated info row. A second row with the same label
     * replaces the entry, so setInfoValue then reaches only the newest row.
     */
    private HashMap<Integer, View> infoViews = new HashMap<Integer, View>();

    /**
     * Inflates one icon, label and value row, records it in infoViews under labelResId, and
     * appends it to parent.
     */
    private void addInfoRow(LinearLayout parent, int iconResId, int labelResId, String value) {
        Context context = parent.getContext();
        View v = View.inflate(context, R.layout.information_ext, null);
        ImageView iconView = (ImageView) v.findViewById(R.id.iv_information_ext_icon);
        iconView.setImageResource(iconResId);

        TextView labelText = (TextView) v.findViewById(R.id.tv_information_ext_label);
        labelText.setText(context.getString(labelResId));

        TextView valueText = (TextView) v.findViewById(R.id.tv_information_ext_value);
        valueText.setText(value);
        infoViews.put(labelResId, v);

        parent.addView(v);
    }

    /**
     * Requires addInfoRow to have run for this label first; otherwise the map lookup returns null
     * and findViewById throws.
     */
    private void setInfoValue(int labelResId, String value) {
        TextView valueText = (TextView) infoViews.get(labelResId).findViewById(R.id.tv_information_ext_value);
        valueText.setText(value);
    }

    public void addLayoutListener(final View v, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Half the screen height minus the status bar height, truncated to int. For example, (1920 /
     * 2) - 72 = 888.
     */
    private int getHeaderOffset() {
        return (int) (WeatherUtils.getScreenSize(this)[1] / 2f - WeatherUtils.getStatusBarHeight(this));
    }

    /**
     * Position 0 fills the primary clock fields and any other position fills the secondary ones.
     * The date is set selected so a marquee ellipsize, if the layout sets one, can scroll.
     */
    private void bindTimeViews(ViewGroup root, int pageIndex) {
        if (pageIndex == 0) {
            primaryTime = (TextView) root.findViewById(R.id.tv_time);
            primaryDate = (TextView) root.findViewById(R.id.tv_date);
            primaryDate.setSelected(true);
            updateTimeAndDate(primaryDate, primaryTime);
        } else {
            secondaryTime = (TextView) root.findViewById(R.id.tv_time);
            secondaryDate = (TextView) root.findViewById(R.id.tv_date);
            secondaryDate.setSelected(true);
            updateTimeAndDate(secondaryDate, secondaryTime);
        }
    }

    /**
     * In 12-hour mode the time goes through to12HourFormat. In 24-hour mode "14:05" is split and
     * shown as "14 : 05". A time that does not split into exactly two parts leaves the time view
     * unchanged, while the date is always set.
     */
    private void updateTimeAndDate(TextView dateView, TextView timeView) {
        String timeNow = DateTimeUtils.getCurrentTime();
        String dateNow = DateTimeUtils.getCurrentDate();
        AppLog.log(TAG, "timeNow=" + timeNow);
        AppLog.log(TAG, "dateNow=" + dateNow);
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            timeNow = WeatherUtils.to12HourFormat(timeNow);
            timeView.setText(timeNow);
        } else {
            String[] parts = timeNow.split(":");
            if (parts.length == 2) {
                timeNow = parts[0] + " : " + parts[1];
                timeView.setText(timeNow);
            }
        }
        dateView.setText(dateNow);
    }


    /**
     * Dismiss this lock screen
     *
     * @return true if dismiss lock screen successfully
     */
    public boolean dismissLockScreen() {
        // Returns false when the overlay is already gone or an exception is caught, so only the
        // first successful call tears things down.
        boolean isDismissed = false;
        try {
            if (backgroundImage != null) {
                // Drops the background bitmap before the window is removed.
                backgroundImage.setImageBitmap(null);
            }
            if (windowManager != null && rootView != null) {

                // Remove my lock screen window
                windowManager.removeView(rootView);
                rootView = null;
                windowManager = null;

                // Unregistering happens only inside the guard, so each registration made in
                // onCreate is undone exactly once. A second unregisterReceiver for the same
                // receiver would throw.
                unregisterCallStateListener();
                unregisterReceiver(timeTickReceiver);
                WeatherListenerRegistry.getInstance().unregisterListener(WLockScreenActivity1.class.getSimpleName());
                // When the activity is already finishing, finish is not called again, nor while a
                // configuration change recreates it.
                if (!isFinishing() && !isChangingConfigurations()) {
                    finish();
                }
                isDismissed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDismissed;
    }

    /**
     * Checks for null because locationName is assigned only once the pager's page has been
     * created.
     */
    @Override
    public void onLocationSelected(ItemWeatherLocation item) {
        if (locationName != null) {
            locationName.setText(item.getName());
        }
    }

    private void registerCallStateListener() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        manager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE stops all call-state callbacks for this listener.
     */
    private void unregisterCallStateListener() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (this.callStateListener != null) {
            manager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Chooses between two ad sources by the parity of the millisecond clock. An even value sets
     * enableFbAd and clears enableAdmob, and an odd value does the reverse. enable is passed
     * through, which is true for the large holder and false for the small one.
     */
    public void loadAd(ViewGroup adHolder, boolean enable) {
        boolean enableFbAd = false;
        long val = System.currentTimeMillis() % 2;
        try {
            enableFbAd = (val == 0);
            boolean enableAdmob = !enableFbAd;
            AdHelper.loadNativeAd(this, (FrameLayout) adHolder, enableFbAd, enableAdmob, enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Like the other result callbacks, this posts to the main-thread handler so the view update
     * runs there. The callback's pageIndex is not passed on.
     */
    @Override
    public void onDailyForecastLoaded(final List<HashMap<String, String>> temps, int pageIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDailyForecast(temps);
            }
        });
    }

    /**
     * Replaces the list contents in place and notifies the adapter. It depends on initViews having
     * created dailyItems and dailyAdapter.
     */
    private void updateDailyForecast(List<HashMap<String, String>> temps) {
        dailyItems.clear();
        dailyItems.addAll(ForecastBinder.buildDailyItems(temps));
        dailyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTodayTempsLoaded(final HashMap<String, String> temps, int pageIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTodayTemps(temps);
            }
        });
    }

    @Override
    public void onHourlyForecastLoaded(final List<HashMap<String, String>> hourly, int pageIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateHourly(hourly);
            }
        });
    }

    @Override
    public void onCurrentWeatherLoaded(final HashMap<String, String> weather, int pageIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentWeather(weather);
            }
        });
    }

    /**
     * Fills the five info rows, picking keys and suffixes by unit setting. For example, with
     * metric units a pressure_mb of "1013" shows "1013 mbar". A missing key is concatenated as
     * "null" by Java string rules.
     */
    private void updateCurrentWeather(HashMap<String, String> weather) {
        HashMap<String, TextView> valueViews = new HashMap<String, TextView>();
        setInfoValue(R.string.humidity, weather.get("relative_humidity"));
        setInfoValue(R.string.precipitation, WeatherUtils.UnitSettings.isImperial ? (weather.get("precip_today_in") + " in") :
                (weather.get("precip_today_metric") + " mm"));
        setInfoValue(R.string.dewpoint, (WeatherUtils.UnitSettings.isCelsius ? weather.get("dewpoint_c") : weather.get("dewpoint_f")) + "°");
        setInfoValue(R.string.pressure, WeatherUtils.UnitSettings.isImperial ? (weather.get("pressure_in") + " in") :
                (weather.get("pressure_mb") + " mbar"));
        setInfoValue(R.string.visibility, WeatherUtils.UnitSettings.isImperial ? (weather.get("visibility_mi") + " mi") :
                (weather.get("visibility_km") + " km"));

        // Ids and views are paired by position, so the two arrays must stay in the same order.
        String[] valueIds = {"tv_temp", "tv_wind", "tv_weather_status"};
        TextView[] values = {tempText, windText, statusText};
        valueViews.putAll(ForecastBinder.bindTextViews(valueViews, valueIds, values));
        ForecastBinder.bindConditions(valueViews, weather);
        WeatherUtils.applyUnitStyle(unitTempText);
        iconUrl = (weather.get("icon_url"));
        // Keyed by the pageIndex field, which is 0, not by the callback's page index.
        WeatherIconCache.iconUrls.put(pageIndex, weather.get("icon_url"));
        AppLog.log("bgIconUrl2=" + iconUrl);
        WeatherUtils.loadWeatherIcon(this, headerIcon, weather.get("icon_url"));
    }

    @Override
    public void onSunTimesLoaded(final HashMap<String, String> sunTimes, int pageIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSunTimes(sunTimes);
            }
        });
    }

    /**
     * Joins the hour and minute fields with a colon without padding, so hour "6" and minute "07"
     * give "6:07", converted to 12-hour form when that is set. The results wait in fields until
     * updateSunrise.
     */
    private void updateSunTimes(HashMap<String, String> sunTimes) {
        String sunrise = sunTimes.get("sunrise_hour") + ":" + sunTimes.get("sunrise_minute");
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            sunrise = WeatherUtils.to12HourFormat(sunrise);
        }
        sunriseText = sunrise;
        String sunset = sunTimes.get("sunset_hour") + ":" + sunTimes.get("sunset_minute");
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            sunset = WeatherUtils.to12HourFormat(sunset);
        }
        sunsetText = sunset;
    }

    /**
     * Shows "high" and "low" labels with the unit-selected values, separated by five spaces. It
     * then splits the location's time zone into a label and a local time, keeps the raw local time
     * for the sunrise view, and shows the label with the formatted time.
     */
    private void updateTodayTemps(HashMap<String, String> temps) {
        String high = (WeatherUtils.UnitSettings.isCelsius ? temps.get("high_celsius") : temps.get("high_fahrenheit")) + "°";
        String low = (WeatherUtils.UnitSettings.isCelsius ? temps.get("low_celsius") : temps.get("low_fahrenheit")) + "°";
        String highLow = getString(R.string.high) + " " + high + "     " + getString(R.string.low) + " " + low;
        highLowText.setText(highLow);

        String timeZone = temps.get("tz_long");
        String[] tzParts = DateTimeUtils.getTimeZoneParts(timeZone); // 0: timeZone, 1: localTime
        localTime = tzParts[1];
        String formattedLocalTime = "";
        if (!WeatherUtils.UnitSettings.is24HourFormat) {
            formattedLocalTime = WeatherUtils.to12HourFormat(tzParts[1]);
        } else {
            // A 24-hour "09:30" becomes "09 : 30". Any other shape leaves the formatted text
            // empty, so only the zone label is shown.
            String[] parts = tzParts[1].split(":");
            if (parts.length == 2) {
                formattedLocalTime = parts[0] + " : " + parts[1];
            }
        }
        timeText.setText(tzParts[0] + " " + formattedLocalTime);
    }

    /**
     * Refills hourlyItems in place and notifies the adapter. Like the daily list, it requires
     * initViews to have run.
     */
    private void updateHourly(List<HashMap<String, String>> hourly) {
        hourlyItems.clear();
        AppLog.log("SIZE HOURLY=" + hourly.size());
        hourlyItems.addAll(ForecastBinder.buildHourlyItems(hourly));
        hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after the other callbacks for a refresh. The sun arc uses the sun times and local time
     * stored by them and gets empty strings if they have not arrived. Background errors are caught
     * so the spinner and ads are already handled.
     */
    @Override
    public void onRefreshFinished(int pageIndex) {
        AppLog.log("onLoadWeatherInfoFinished", localTime, sunsetText, sunriseText, sunriseView);
        updateSunrise();
        stopRefreshing();
        loadAd(adHolder, true);
        loadAd(smallAdHolder, false);
        try {
            updateBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables animation and passes the stored sunrise, sunset and local time, but only after the
     * page has created sunriseView.
     */
    public void updateSunrise() {
        if (sunriseView != null) {
            AppLog.log("invalidateSunriseView", "cv_sunrise");
            sunriseView.setAnimationEnabled(true);
            sunriseView.setTimes(sunriseText,
                    sunsetText, localTime);
        }
    }

    public void stopRefreshing() {
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Derives the background from the cached page-0 icon URL: icon name, then drawable id, then
     * applied to backgroundImage.
     */
    public void updateBackground() {
        AppLog.log("curPage=0_mIdx=" + pageIndex);
        String key = WeatherUtils.getIconName(WeatherIconCache.iconUrls.get(0));
        int resId = WeatherUtils.getBackgroundResId(key);
        WeatherUtils.applyBackgroundColor(backgroundImage, resId);
    }


    @Override
    protected void onDestroy() {
        // Passing -1 to applyBackgroundColor is how the background image is cleared when the activity
        // is destroyed.
        WeatherUtils.applyBackgroundColor(backgroundImage, -1);
        // Releases the overlay and the listeners when dismissLockScreen has not run.
        dismissLockScreen();
        super.onDestroy();
    }


    /**
     * Has a fixed count of one, so only position 0 is requested. That page is the full weather
     * content, and creating it assigns the activity's view fields used by every callback.
     */
    class WeatherPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private int pageCount = 1;

        public WeatherPagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the page view itself, as returned by instantiateItem.
            return view.equals((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                view = createPage(container);
            }
            bindTimeViews((ViewGroup) view, position);
            // The tag matches the pageViews key, so a page can be found from either.
            view.setTag("PREFIX_LOCATION" + position);
            pageViews.put("PREFIX_LOCATION" + position, (ViewGroup) view);
            container.addView(view);
            return view;
        }

        private View createPage(ViewGroup container) {
            View root = inflater.inflate(R.layout.w_content_weather, container, false);
            initViews(root);
            return root;
        }

        /**
         * Uses the same clock-parity choice between the two ad sources as the activity's loadAd,
         * but always enabled and with the adapter's context.
         */
        private void loadAd(ViewGroup adHolder, int muid, String enabledAdKeys) {
            boolean enableFbAd = false;
            long val = System.currentTimeMillis() % 2;
            try {
                enableFbAd = (val == 0);
                boolean enableAdmob = !enableFbAd;
                AdHelper.loadNativeAd(context, (FrameLayout) adHolder, enableFbAd, enableAdmob, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Assigns the activity's view fields from this page, which is where the forecast lists and
         * adapters first become non-null. It then builds the five empty info rows that
         * updateCurrentWeather fills later.
         */
        private void initViews(View root) {
            Log.d(TAG, "initViews====");
            tempText = (TextView) root.findViewById(R.id.tv_header_temp);
            unitTempText = (TextView) root.findViewById(R.id.tv_header_unittemp);
            highLowText = (TextView) root.findViewById(R.id.tv_header_highlowtemp);
            headerIcon = (ImageView) root.findViewById(R.id.iv_header_icon);

            statusText = (TextView) root.findViewById(R.id.tv_header_status);
            timeText = (TextView) root.findViewById(R.id.tv_header_time);

            headerPinned = (LinearLayout) root.findViewById(R.id.ln_weather_header_pinned);
            // false registers no layout listener, so the pinned header keeps its layout margin.
            adjustHeaderOffset(false);

            setupScrollListener(root, true);
            hourlyList = (RecyclerView) root.findViewById(R.id.rv_hourly);
            hourlyItems = new ArrayList<>();
            hourlyAdapter = new ForecastAdapter(context, hourlyItems);
            setupList(context, hourlyList, hourlyAdapter, LinearLayoutManager.HORIZONTAL);
            moreHourlyText = (TextView) root.findViewById(R.id.tv_more_hourly);
            moreHourlyText.setVisibility(View.GONE);

            dailyList = (RecyclerView) root.findViewById(R.id.rv_daily);
            dailyItems = new ArrayList<>();
            dailyAdapter = new ForecastAdapter(context, dailyItems);
            setupList(context, dailyList, dailyAdapter, LinearLayoutManager.HORIZONTAL);
            moreDailyText = (TextView) root.findViewById(R.id.tv_more_daily);
            moreDailyText.setVisibility(View.GONE);

            sunriseView = (SunriseView) root.findViewById(R.id.cv_sunrise);

            windText = (TextView) root.findViewById(R.id.tv_wind);

            footerExt = (LinearLayout) root.findViewById(R.id.ln_weather_footer_ext);
            // Rows start with empty values and are keyed by label id for setInfoValue.
            addInfoRow(footerExt, R.drawable.ic_humidity, R.string.humidity, "");
            addInfoRow(footerExt, R.drawable.ic_precipitation, R.string.precipitation, "");
            addInfoRow(footerExt, R.drawable.ic_dewpoint, R.string.dewpoint, "");
            addInfoRow(footerExt, R.drawable.ic_temper, R.string.pressure, "");
            addInfoRow(footerExt, R.drawable.ic_visibility, R.string.visibility, "");
            adHolder = (ViewGroup) root.findViewById(R.id.admob_holder);
            smallAdHolder = (FrameLayout) root.findViewById(R.id.admob_holder_small);

            refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.container);
            ((MultiSwipeRefreshLayout) refreshLayout).setSwipeableChildren(R.id.nested_scroll_view);
            refreshLayout.setColorSchemeResources(R.color.blue,
                    R.color.green,
                    R.color.orange,
                    R.color.purple);
            // Pull-to-refresh reloads the first saved location, and the spinner is stopped by
            // onRefreshFinished. With no saved locations the spinner is stopped at once instead.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> items = WeatherUtils.getSavedLocations();
                    AppLog.log(TAG, "ItemWeatherLocation size=" + items.size());
                    if (items.size() > 0) {
                        startWeatherService(items.get(0), false);
                    } else {
                        WeatherUtils.stopRefreshing(refreshLayout);
                    }
                }
            });
            locationName = (TextView) root.findViewById(R.id.tv_name_location_lockscreen);
            locationName.setVisibility(View.VISIBLE);
            locationName.setSelected(true);
        }

        /**
         * Inflates the edit-location layout and hands it to initEditPage, whose body is empty.
         */
        private View createEditPage(ViewGroup container) {
            View root = inflater.inflate(R.layout.activity_w_edit_location, container, false);
            initEditPage(root);
            return root;
        }

        private void initEditPage(View root) {

        }

        /**
         * Wires the same colors and refresh behaviour as initViews onto the container found in
         * root, and returns that container.
         */
        private SwipeRefreshLayout setupRefresh(View root, SwipeRefreshLayout layout) {
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.container);
            refreshLayout.setColorSchemeResources(R.color.blue,
                    R.color.green,
                    R.color.orange,
                    R.color.purple);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    List<ItemWeatherLocation> items = WeatherUtils.getSavedLocations();
                    AppLog.log(TAG, "ItemWeatherLocation size=" + items.size());
                    if (items.size() > 0) {
                        startWeatherService(items.get(0), false);
                    } else {
                        WeatherUtils.stopRefreshing(refreshLayout);
                    }
                }
            });
            return refreshLayout;
        }

    }

}
