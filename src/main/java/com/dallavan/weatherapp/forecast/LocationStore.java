package com.dallavan.weatherapp.forecast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.weatherapp.callbacks.AppDataManager;
import com.dallavan.weatherapp.callbacks.CallbackHolder;
import com.dallavan.weatherapp.callbacks.WeatherLocationListener;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherListenerRegistry;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen's content: one tab (a WeatherTabFragment) per saved place. Index 0 is the
 * current place, which follows the location fixes; there is always at least tab 0, which has no
 * place until the first fix arrives. It keeps the place list in step with the edit screen and
 * saves it.
 */
public class LocationStore extends BaseWeatherFragment
        implements WeatherService.LocationListener2, WeatherLocationListener, CallbackHolder.HolderListener {

    private static final String TAG = LocationStore.class.getSimpleName();
    private static final String EXTRA_TAB_INDEX = "EXTRA_TAB_INDEX";
    private static final String EXTRA_TAB_ITEM_WEATHER_LOCATION = "EXTRA_TAB_ITEM_WEATHER_LOCATION";

    private ArrayList<ItemWeatherLocation> locations = new ArrayList<>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LocationPagerAdapter pagerAdapter;
    /**
     * The tab fragments the pager holds now, by position.
     */
    private HashMap<Integer, WeatherTabFragment> tabFragments = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean otherTabsLoaded = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locations = WeatherUtils.getSavedLocations();
        AppLog.debug(TAG, "saved locations=" + locations.size());

        WeatherListenerRegistry.getInstance().registerListener(this, LocationStore.class.getSimpleName());
        AppDataManager.getInstance().setLocationListener(this);
        CallbackHolder.getInstance().setHolderListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_store, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout_locations);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager_locations);
        pagerAdapter = new LocationPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // the background follows the weather of the shown tab
                WeatherTabFragment tab = tabFragments.get(position);
                if (tab != null && tab.getView() != null) {
                    try {
                        tab.applyPageTheme();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Another instance may have registered since; only our own registrations are removed.
        WeatherListenerRegistry registry = WeatherListenerRegistry.getInstance();
        if (registry.getListener(LocationStore.class.getSimpleName()) == this) {
            registry.unregisterListener(LocationStore.class.getSimpleName());
        }
        if (AppDataManager.getInstance().getLocationListener() == this) {
            AppDataManager.getInstance().setLocationListener(null);
        }
        if (CallbackHolder.getInstance().getHolderListener() == this) {
            CallbackHolder.getInstance().setHolderListener(null);
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The current place, from a location fix: it becomes index 0 and tab 0 loads its weather.
     * May be called off the main thread, so the work is posted.
     */
    @Override
    public void onLocationSelected(final ItemWeatherLocation current) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showCurrentLocation(current);
            }
        });
    }

    private void showCurrentLocation(ItemWeatherLocation current) {
        AppLog.debug(TAG, "current location=" + current);
        if (locations.isEmpty()) {
            locations.add(current);
        } else {
            locations.set(0, current);
        }
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.setText(current.getName());
            }
        }
        WeatherTabFragment tabFragment = tabFragments.get(0);
        if (tabFragment != null) {
            // The tab reads its place from the arguments when its view is (re)created.
            if (tabFragment.getArguments() != null) {
                tabFragment.getArguments().putParcelable(EXTRA_TAB_ITEM_WEATHER_LOCATION, current);
            }
            tabFragment.setLocation(current);
            refreshTab(tabFragment);
        }
        // The tabs resume before the service is bound and cannot load then; the first place from
        // the service shows that it is bound, so the other tabs load now (tab 0 did above).
        if (!otherTabsLoaded) {
            otherTabsLoaded = true;
            for (Integer position : tabFragments.keySet()) {
                if (position != 0) {
                    refreshTab(tabFragments.get(position));
                }
            }
        }
    }

    /**
     * A place added in the edit screen: appended as a new tab and saved.
     */
    @Override
    public void onLocationClicked(ItemWeatherLocation clickedLocation) {
        AppLog.debug(TAG, "add location=" + clickedLocation);
        locations.add(clickedLocation);
        WeatherUtils.saveLocations(locations);
        notifyTabsChanged();
    }

    /**
     * Places removed in the edit screen, by their indexes in descending order.
     */
    @Override
    public void onSelectionChanged(int... positions) {
        for (int position : positions) {
            if (position >= 0 && position < locations.size()) {
                locations.remove(position);
            }
        }
        WeatherUtils.saveLocations(locations);
        notifyTabsChanged();
    }

    @Override
    public void onLoadLocationFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WeatherTabFragment tabFragment = tabFragments.get(0);
                if (tabFragment != null) {
                    tabFragment.stopRefreshing();
                }
            }
        });
    }

    private void notifyTabsChanged() {
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void refreshTab(WeatherTabFragment tabFragment) {
        // a tab without a view yet loads by itself when it resumes
        if (tabFragment.getView() != null) {
            tabFragment.refresh();
        }
    }

    public ArrayList<ItemWeatherLocation> getLocations() {
        return locations;
    }

    /**
     * Reloads every tab the pager holds, e.g. after the units changed.
     */
    public void reload() {
        for (WeatherTabFragment tabFragment : new ArrayList<>(tabFragments.values())) {
            refreshTab(tabFragment);
        }
    }

    /**
     * Reloads the shown tab; with home set, tab 0 (the current place) is shown first.
     */
    public void refresh(boolean home) {
        if (home) {
            viewPager.setCurrentItem(0);
        }
        WeatherTabFragment tabFragment = tabFragments.get(viewPager.getCurrentItem());
        if (tabFragment != null) {
            refreshTab(tabFragment);
        }
    }

    public void selectLocation(int index) {
        viewPager.setCurrentItem(index);
    }

    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    private class LocationPagerAdapter extends FragmentStatePagerAdapter {

        LocationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            WeatherTabFragment fragment = new WeatherTabFragment();
            Bundle args = new Bundle();
            args.putInt(EXTRA_TAB_INDEX, position);
            args.putParcelable(EXTRA_TAB_ITEM_WEATHER_LOCATION,
                    position < locations.size() ? locations.get(position) : null);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            tabFragments.put(position, (WeatherTabFragment) fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (tabFragments.get(position) == object) {
                tabFragments.remove(position);
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // tab 0 exists even before the first location fix
            return Math.max(1, locations.size());
        }

        @Override
        public int getItemPosition(Object object) {
            // rebuild every tab when the list changes, so indexes and places stay in step
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position < locations.size() && locations.get(position).getName() != null) {
                return locations.get(position).getName();
            }
            return getString(R.string.places_current_place);
        }
    }
}
