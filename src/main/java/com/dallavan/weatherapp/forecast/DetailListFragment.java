/*
 * Shows either the hourly or the daily records in one vertical RecyclerView, whichever setter was
 * called last. Each setter stores its records and clears the other kind, then calls showRecords to
 * build a new adapter. Hourly records go through ForecastBinder.buildHourlyItems into a
 * ForecastAdapter, and daily ones through ForecastBinder.toDailyList into a DailyAdapter. The
 * setters work before or after the view exists, because onViewCreated also calls showRecords.
 */
package com.dallavan.weatherapp.forecast;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.weatherapp.adapters.DailyAdapter;
import com.dallavan.weatherapp.adapters.ForecastAdapter;
import com.dallavan.weatherapp.util.ForecastBinder;
import com.weatherteam.rainforecast.R;

import java.util.HashMap;
import java.util.List;

/**
 * The full hourly or daily forecast as a vertical list, shown over the tabs. The caller gives it
 * the records before adding it (with WeatherUtils.showFragment, so back removes it).
 */
public class DetailListFragment extends BaseWeatherFragment {

    private List<HashMap<String, String>> hourlyRecords = null;
    private List<HashMap<String, String>> dailyRecords = null;
    private RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_detail_list);
        // This vertical LinearLayoutManager is what makes ForecastAdapter build full-width rows
        // instead of narrow columns.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        showRecords();
    }

    public void setHourlyItems(List<HashMap<String, String>> records) {
        hourlyRecords = records;
        dailyRecords = null;
        showRecords();
    }

    public void setDailyItems(List<HashMap<String, String>> records) {
        dailyRecords = records;
        hourlyRecords = null;
        showRecords();
    }

    /**
     * Fills the list once the view exists; records given before that are shown in onViewCreated.
     */
    private void showRecords() {
        // Before onViewCreated there is no list to fill, so the stored records wait; when neither
        // kind is set, no adapter is attached.
        if (recyclerView == null) {
            return;
        }
        if (hourlyRecords != null) {
            recyclerView.setAdapter(new ForecastAdapter(activity, ForecastBinder.buildHourlyItems(hourlyRecords)));
        } else if (dailyRecords != null) {
            recyclerView.setAdapter(new DailyAdapter(activity, ForecastBinder.toDailyList(dailyRecords)));
        }
    }
}
