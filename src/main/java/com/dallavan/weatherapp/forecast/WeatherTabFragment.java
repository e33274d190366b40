/*
 * Shows one tab of a weather pager: a header with current temperature, icon, status and local
 * time, horizontal hourly and daily forecast lists, a sunrise view and a footer of humidity,
 * precipitation, dew point, pressure and visibility rows. Views are built in onViewCreated. Each
 * onResume or pull-to-refresh asks the activity's WeatherService to load this tab's location,
 * registering the fragment as its result listener. Each result callback posts its bind to the
 * main-thread Handler. onRefreshFinished then stops the spinner, pushes the stored sun times into
 * the sunrise view, loads ads once and recolours the activity background from the selected page's
 * cached icon.
 */
package com.dallavan.weatherapp.forecast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.adapters.ForecastAdapter;
import com.dallavan.weatherapp.customviews.MultiSwipeRefreshLayout;
import com.dallavan.weatherapp.customviews.SunriseView;
import com.dallavan.weatherapp.models.HourlyWeather;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.util.AdHelper;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.DateTimeUtils;
import com.dallavan.weatherapp.util.ForecastBinder;
import com.dallavan.weatherapp.util.WeatherIconCache;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered with WeatherListenerRegistry under the key "WeatherTabFragment_" plus its tab index,
 * so each tab gets its own listener slot. onDestroy removes it under the same key.
 */
public class WeatherTabFragment extends BaseWeatherFragment implements WeatherService.WeatherResultListener {
    private static final String logTag = WeatherTabFragment.class.getSimpleName();
    private ImageView headerBackground;
    private TextView tempView;
    private TextView tempUnitView;
    private TextView highLowView;
    private ImageView iconView;
    private TextView statusView;
    private TextView timeView;

    private RecyclerView hourlyList, dailyList;
    private ForecastAdapter dailyAdapter, hourlyAdapter;
    private TextView moreHourlyView, moreDailyView;
    private TextView windView;
    private SunriseView sunriseView;
    private ViewGroup adContainer;
    private FrameLayout smallAdContainer;
    private LinearLayout extraContainer, pinnedHeader;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Set from the arguments in onViewCreated, or through setLocation; loadWeather passes it to
     * the service as is.
     */
    public ItemWeatherLocation location = null;
    /**
     * Filled from the current-conditions result and handed to the detail screens opened by the
     * more buttons, so it is null until current weather has arrived.
     */
    public String iconUrl = null;
    /**
     * Created in onCreate, so it is bound to the main thread's looper and every posted bind runs
     * there.
     */
    private Handler handler = null;
    private List<HourlyWeather> dailyItems = null;
    private List<HourlyWeather> hourlyItems = null;
    /**
     * Comes from the arguments, defaulting to 0; it forms the listener key and the icon cache key.
     */
    private int tabIndex = 0;
    /**
     * Never reset, so ads load at most once per fragment instance, even across several refreshes.
     */
    private boolean adsLoaded = false;
    /**
     * Kept so onDestroyView can remove the exact instance that was added.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener = null;
    /**
     * Empty until bindSunTimes runs; refreshSunrise passes whatever is stored at that moment.
     */
    private String sunriseTime = "", sunsetTime = "";
    /**
     * Holds the raw time part from the time-zone split, not the formatted header text.
     */
    private String localTime = "";

    /**
     * Footer rows keyed by their label string id; setInfoValue finds a row's value text through
     * this key. onDestroy nulls it, and setInfoValue's catch absorbs any later lookups.
     */
    private HashMap<Integer, View> extraViews = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.w_content_weather, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must be non-null here, or this throws before any view is set up.
        tabIndex = getArguments().getInt("EXTRA_TAB_INDEX", tabIndex);
        location = getArguments().getParcelable("EXTRA_TAB_ITEM_WEATHER_LOCATION");
        initViews(getView());
    }

    private void initViews(View rootView) {
        Log.d(logTag, "initViews====");
        tempView = (TextView) rootView.findViewById(R.id.tv_header_temp);
        tempUnitView = (TextView) rootView.findViewById(R.id.tv_header_unittemp);
        highLowView = (TextView) rootView.findViewById(R.id.tv_header_highlowtemp);
        iconView = (ImageView) rootView.findViewById(R.id.iv_header_icon);
        statusView = (TextView) rootView.findViewById(R.id.tv_header_status);
        timeView = (TextView) rootView.findViewById(R.id.tv_header_time);
        pinnedHeader = (LinearLayout) rootView.findViewById(R.id.ln_weather_header_pinned);
        // Passing false makes observeHeaderLayout return at once, so no layout listener is
        // attached.
        observeHeaderLayout(false);

        // The header background is the activity's own blurred image view, shared by all tabs, so
        // alpha changes here show on the activity.
        headerBackground = ((MainActivity) getActivity()).getBlurredBackgroundImage();
        headerBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorTransparent));

        // Starts at half opacity, which matches the lowest value the scroll listener will set.
        setHeaderAlpha(0.5f);
        setupScrollListener(true);

        hourlyList = (RecyclerView) rootView.findViewById(R.id.rv_hourly);
        hourlyItems = new ArrayList<>();
        hourlyAdapter = new ForecastAdapter(activity, hourlyItems);
        setupRecycler(activity, hourlyList, hourlyAdapter, LinearLayoutManager.HORIZONTAL);
        moreHourlyView = (TextView) rootView.findViewById(R.id.tv_more_hourly);

        dailyList = (RecyclerView) rootView.findViewById(R.id.rv_daily);
        dailyItems = new ArrayList<>();
        dailyAdapter = new ForecastAdapter(activity, dailyItems);
        setupRecycler(activity, dailyList, dailyAdapter, LinearLayoutManager.HORIZONTAL);
        moreDailyView = (TextView) rootView.findViewById(R.id.tv_more_daily);

        sunriseView = (SunriseView) rootView.findViewById(R.id.cv_sunrise);
        windView = (TextView) rootView.findViewById(R.id.tv_wind);

        extraContainer = (LinearLayout) rootView.findViewById(R.id.ln_weather_footer_ext);
        // Rows appear in the order added. Because the label id is the map key, two rows with one
        // label would both show but only the last could be updated.
        addInfoRow(extraContainer, R.drawable.ic_humidity, R.string.humidity, "");
        addInfoRow(extraContainer, R.drawable.ic_precipitation, R.string.precipitation, "");
        addInfoRow(extraContainer, R.drawable.ic_dewpoint, R.string.dewpoint, "");
        addInfoRow(extraContainer, R.drawable.ic_temper, R.string.pressure, "");
        addInfoRow(extraContainer, R.drawable.ic_visibility, R.string.visibility, "");

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.container);
        ((MultiSwipeRefreshLayout) swipeRefresh).setSwipeableChildren(R.id.nested_scroll_view);
        swipeRefresh.setColorSchemeResources(R.color.blue, R.color.green, R.color.orange, R.color.purple);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Tab 0 refreshes through the service and then dispatches its index. Every other
                // tab reloads its own location through refresh.
                if (WeatherTabFragment.this.tabIndex == 0) {
                    ((MainActivity) WeatherTabFragment.this.activity).getWeatherService().refreshWeather();
                    ((MainActivity) WeatherTabFragment.this.activity).getWeatherService().dispatchTabIndex(tabIndex);
                } else refresh();
            }
        });
        adContainer = (ViewGroup) rootView.findViewById(R.id.admob_holder);
        smallAdContainer = (FrameLayout) rootView.findViewById(R.id.admob_holder_small);
    }

    private void setHeaderAlpha(float alpha) {
        headerBackground.setAlpha(alpha);
    }

    private void setupScrollListener(boolean isSimple) {
        if (!isSimple) return;
        // Only runs if the view exists, so it must be called from onViewCreated or later.
        final ScrollView scrollView = ((ScrollView) getView().findViewById(R.id.nested_scroll_view));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                int scrollY = scrollView.getScrollY();
                // At the very top nothing changes, so the alpha keeps whatever value the last
                // scroll set.
                if (scrollY == 0) return;
                int threshold = getScrollThreshold();
                AppLog.log("onScrollChange2", threshold, scrollY, (float) scrollY / (float) threshold);
                // The compare skips redundant alpha updates once the header is already fully
                // opaque.
                if (scrollY >= threshold && Float.compare(headerBackground.getAlpha(), 1.0f) != 0) {
                    setHeaderAlpha(1.0f);
                } else if (scrollY < threshold) {
                    // fade in proportionally to the scroll, never below half opacity
                    float per = (float) scrollY / (float) threshold;
                    // Example with a threshold of 888: scrollY 222 gives 0.25, which is raised to
                    // 0.5, and scrollY 666 gives 0.75.
                    if (Float.compare(per, 0.5f) < 0) {
                        per=0.5f;
                    }
                    setHeaderAlpha(per);
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        // the listener sits on the window's observer, which outlives this view
        getView().findViewById(R.id.nested_scroll_view).getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDestroyView();
    }

    private void loadWeather() {
        // Shows the spinner before the request; onRefreshFinished clears it through
        // stopRefreshing.
        swipeRefresh.setRefreshing(true);
        // Registers again on every load; how the registry handles a repeated key is up to
        // WeatherListenerRegistry.
        WeatherListenerRegistry.getInstance().registerListener(this, WeatherTabFragment.class.getSimpleName() + "_" + tabIndex);
        try {
            ((MainActivity) activity).getWeatherService().loadWeather(location, tabIndex);
        } catch (Exception e) {
            // A failure to start the load is only printed, so the spinner stays on until a later
            // finish callback.
            e.printStackTrace();
        }
    }

    public void refresh() {
        loadWeather();
    }

    public ItemWeatherLocation getLocation() {
        return location;
    }

    public void setLocation(ItemWeatherLocation location) {
        this.location = location;
    }

    @Override
    public void onDailyForecastLoaded(final List<HashMap<String, String>> records, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindDailyForecast(records);
            }
        });
    }

    private void bindDailyForecast(final List<HashMap<String, String>> records) {
        // Only the more-button binding needs the fragment attached; the list update below runs
        // either way.
        if (isAdded()) {
            ForecastBinder.bindMoreButton(activity, moreDailyView, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailListFragment fragment = new DetailListFragment();
                    // The click handler captures this callback's records, so the detail screen
                    // shows the data from the latest bind.
                    fragment.setDailyItems(records);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_WEATHERLY_ID", 1994);
                    bundle.putString("EXTRA_WEATHER_ICON_URL", WeatherTabFragment.this.iconUrl);
                    fragment.setArguments(bundle);
                    WeatherUtils.showFragment(WeatherTabFragment.this.activity, fragment, DetailListFragment.class.getSimpleName());
                }
            });
        }
        this.dailyItems.clear();
        // Clears and refills the same list object given to the adapter at creation, then notifies
        // the adapter so it redraws.
        this.dailyItems.addAll(ForecastBinder.buildDailyItems(records));
        dailyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTodayTempsLoaded(final HashMap<String, String> temps, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindDayOverview(temps);
            }
        });
    }

    @Override
    public void onHourlyForecastLoaded(final List<HashMap<String, String>> records, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindHourlyForecast(records);
            }
        });
    }

    @Override
    public void onCurrentWeatherLoaded(final HashMap<String, String> weathers, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindCurrentConditions(weathers);
            }
        });
    }

    private void bindCurrentConditions(HashMap<String, String> weathers) {
        HashMap<String, TextView> views = new HashMap<>();
        // Each row is found by its label id from addInfoRow. A missing map key is joined into the
        // text as the word null.
        setInfoValue(R.string.humidity, weathers.get("relative_humidity"));
        // Example: with imperial units, precip_today_in "0.12" shows as "0.12 in"; otherwise the
        // metric value gets " mm".
        setInfoValue(R.string.precipitation, WeatherUtils.UnitSettings.isImperial ? weathers.get("precip_today_in") + " in"
                : weathers.get("precip_today_metric") + " mm");
        setInfoValue(R.string.dewpoint, (WeatherUtils.UnitSettings.isCelsius ? weathers.get("dewpoint_c") : weathers.get("dewpoint_f")) + "°");
        setInfoValue(R.string.pressure, WeatherUtils.UnitSettings.isImperial ? weathers.get("pressure_in") + " in"
                : weathers.get("pressure_mb") + " mbar");
        setInfoValue(R.string.visibility, WeatherUtils.UnitSettings.isImperial ? weathers.get("visibility_mi") + " mi"
                : weathers.get("visibility_km") + " km");

        TextView[] tosets = new TextView[]{tempView, windView, statusView};

        // Pairs the key names with the three header views through ForecastBinder, then
        // bindConditions fills them from the raw weather map.
        views.putAll(ForecastBinder.bindTextViews(views, new String[]{"tv_temp", "tv_wind", "tv_weather_status"}, tosets));
        ForecastBinder.bindConditions(views, weathers);

        WeatherUtils.applyUnitStyle(tempUnitView);
        iconUrl = weathers.get("icon_url");
        // Cached by this tab's index so applyPageTheme can pick the background for whichever page
        // is selected.
        WeatherIconCache.iconUrls.put(tabIndex, weathers.get("icon_url"));
        AppLog.log("bgIconUrl2=" + iconUrl);
        WeatherUtils.loadWeatherIcon(activity, iconView, weathers.get("icon_url"));
    }

    @Override
    public void onSunTimesLoaded(final HashMap<String, String> sunTime, int tabIndex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindSunTimes(sunTime);
            }
        });
    }

    private void bindSunTimes(HashMap<String, String> sunTime) {
        String time = sunTime.get("sunrise_hour") + ":" + sunTime.get("sunrise_minute");
        // Example: hour "6" and minute "42" give "6:42", which is converted only when 24-hour
        // format is off.
        this.sunriseTime = WeatherUtils.UnitSettings.is24HourFormat ? time : WeatherUtils.to12HourFormat(time);
        time = sunTime.get("sunset_hour") + ":" + sunTime.get("sunset_minute");
        this.sunsetTime = WeatherUtils.UnitSettings.is24HourFormat ? time : WeatherUtils.to12HourFormat(time);
    }

    private void bindDayOverview(HashMap<String, String> temps) {
        String highTemp = (WeatherUtils.UnitSettings.isCelsius ? temps.get("high_celsius") : temps.get("high_fahrenheit")) + "°";
        String lowTemp = (WeatherUtils.UnitSettings.isCelsius ? temps.get("low_celsius") : temps.get("low_fahrenheit")) + "°";
        // Example: "High 21°     Low 12°", with five spaces between the two parts.
        String highLow = activity.getString(R.string.high) + " " + highTemp + "     " + activity.getString(R.string.low) + " " + lowTemp;
        this.highLowView.setText(highLow);
        // Index 0 is used as the weekday and index 1 as the clock time.
        String dateAndTime[] = DateTimeUtils.getTimeZoneParts(temps.get("tz_long"));
        String time = "";
        if (WeatherUtils.UnitSettings.is24HourFormat) {
            String[] timeParts = dateAndTime[1].split(":");
            // Example: "14:05" becomes "14 : 05". Any other split leaves time empty, so only the
            // weekday shows.
            if (timeParts.length == 2) {
                time = timeParts[0] + " : " + timeParts[1];
            }
        } else {
            time = WeatherUtils.to12HourFormat(dateAndTime[1]);
        }
        // Stored unformatted so the sunrise view gets the same time string whatever display format
        // is set.
        localTime = dateAndTime[1];
        String dayInWeek = dateAndTime[0];
        this.timeView.setText(dayInWeek + " " + time);
    }

    private void bindHourlyForecast(final List<HashMap<String, String>> records) {
        AppLog.log("bgIconUrl3=" + iconUrl);
        if (isAdded()) {
            ForecastBinder.bindMoreButton(activity, moreHourlyView, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetailListFragment fragment = new DetailListFragment();
                    fragment.setHourlyItems(records);
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_WEATHERLY_ID", 1993);
                    bundle.putString("EXTRA_WEATHER_ICON_URL", WeatherTabFragment.this.iconUrl);
                    fragment.setArguments(bundle);
                    WeatherUtils.showFragment(WeatherTabFragment.this.activity, fragment, DetailListFragment.class.getSimpleName());
                }
            });
        }
        // Same in-place refill as the daily list; the more button opens the detail screen with
        // these hourly records.
        this.hourlyItems.clear();
        AppLog.log("SIZE HOURLY=" + records.size());
        this.hourlyItems.addAll(ForecastBinder.buildHourlyItems(records));
        hourlyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshFinished(int tabIndex) {

        // Not posted to the handler, so it reads the sun and time values the posted binds have
        // stored so far.
        AppLog.log("onLoadWeatherInfoFinished", localTime, sunsetTime, sunriseTime, sunriseView);
        refreshSunrise();

        stopRefreshing();
        loadAds();
        try {
            // Theme errors are printed and swallowed so they cannot break the end-of-refresh steps
            // above.
            applyPageTheme();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void applyPageTheme() {
        // Reads the activity's selected page, not this tab's index, so the background follows the
        // page on screen even when another tab finished loading.
        int curPage = ((MainActivity) activity).getSelectedLocationIndex();

        AppLog.log("curPage=" + curPage + "_mIdx=" + tabIndex);
        // Chains icon URL, then icon name, then background resource; a page with no cached URL
        // passes null into getIconName.
        int backgroundResId = WeatherUtils.getBackgroundResId(WeatherUtils.getIconName(WeatherIconCache.iconUrls.get(curPage)));

        WeatherUtils.applyBackgroundColor(((MainActivity) activity).getBackgroundImage(),
                backgroundResId);
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    @Override
    public void onLocationSelected(ItemWeatherLocation location) {
    }

    @Override
    public void onDestroy() {
        // Must use the same key built in loadWeather, or the registry would keep a reference to
        // this destroyed fragment.
        WeatherListenerRegistry.getInstance().unregisterListener(WeatherTabFragment.class.getSimpleName() + "_" + tabIndex);
        if (extraViews != null) {
            extraViews.clear();
            extraViews = null;
        }
        // Passes -1 instead of a looked-up background id when this fragment goes away.
        WeatherUtils.applyBackgroundColor(((MainActivity) activity).getBackgroundImage(), -1);
        super.onDestroy();
    }

    public void stopRefreshing() {
        // Guarded so repeated finish callbacks do not re-trigger the spinner state.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the foreground starts a fresh load with the spinner shown.
        refresh();
    }

    private void loadAds() {
        if (!adsLoaded) adsLoaded = true;
        else return;

        // pick the ad network at random for each container
        if (adContainer != null && isAdded()) {
            // Each container reads the clock's parity on its own, so the two containers can start
            // with different networks.
            boolean isAdmobFirst = System.currentTimeMillis() % 2L == 0;
            AdHelper.loadNativeAd(activity, (FrameLayout) adContainer, isAdmobFirst, !isAdmobFirst, true);
        }
        if (smallAdContainer != null && isAdded()) {
            boolean isAdmobFirst = System.currentTimeMillis() % 2L == 0;
            AdHelper.loadNativeAd(activity, smallAdContainer, isAdmobFirst, !isAdmobFirst, false);
        }
    }

    private void observeHeaderLayout(boolean enabled) {
        // With false the method returns before any listener is added.
        if (!enabled) return;
        addLayoutListener(pinnedHeader, new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removes itself on the first layout pass so the margin is added only once; before
                // Jelly Bean only the deprecated removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    pinnedHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    pinnedHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                Log.d("onGlobalLayout", "height=" + pinnedHeader.getMeasuredHeight());
                int offset = getScrollThreshold();

                adjustHeaderMargin(offset);
            }
        });
    }

    /**
     * Each list lays out in the given orientation. Nested scrolling is off so the lists do not
     * take part in nested scrolling with the enclosing scroll view.
     */
    private void setupRecycler(Context context, RecyclerView recycler, RecyclerView.Adapter adapter, int orientation) {
        recycler.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        recycler.setAdapter(adapter);
        recycler.setNestedScrollingEnabled(false);
    }

    private void addInfoRow(LinearLayout container, int iconId, int labelId, String value) {
        Context context = container.getContext();
        // Inflated without a parent; addView below attaches it to the container.
        View view = View.inflate(context, R.layout.information_ext, null);
        ((ImageView) view.findViewById(R.id.iv_information_ext_icon)).setImageResource(iconId);
        ((TextView) view.findViewById(R.id.tv_information_ext_label)).setText(context.getString(labelId));
        ((TextView) view.findViewById(R.id.tv_information_ext_value)).setText(value);
        extraViews.put(labelId, view);
        container.addView(view);
    }

    private void setInfoValue(int labelId, String value) {
        // Covers a null map after onDestroy and a label that was never added; both are only
        // printed.
        try {
            ((TextView) extraViews.get(labelId).findViewById(R.id.tv_information_ext_value)).setText(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void addLayoutListener(final View v, ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private int getScrollThreshold() {
        int[] size = WeatherUtils.getScreenSize(activity);
        // Half of the second screen dimension minus the status bar. Example: 1920 and 72 give 960
        // - 72 = 888.
        return (int) ((float) size[1] / 2.0f - WeatherUtils.getStatusBarHeight(activity));
    }

    private void adjustHeaderMargin(int offset) {
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) pinnedHeader.getLayoutParams();
        // Adds the offset to the current top margin and keeps the other three margins. Example: 24
        // + 888 = 912.
        int topMargin = headerParams.topMargin + offset;
        headerParams.setMargins(headerParams.leftMargin, topMargin, headerParams.rightMargin, headerParams.bottomMargin);
    }

    public void refreshSunrise() {
        // Null-checked because this public method can run before initViews has found the view.
        if (sunriseView != null) {
            AppLog.log("invalidateSunriseView", "cv_sunrise");
            sunriseView.setAnimationEnabled(true);
            // Any value not yet bound is passed as an empty string, its initial value.
            sunriseView.setTimes(sunriseTime, sunsetTime, localTime);
        }
    }
}
