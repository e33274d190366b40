/*
 * Binds HourlyWeather records to forecast cells and picks the cell's shape from the list that
 * hosts it. onCreateViewHolder inflates item_forecast as a LinearLayout. When isVerticalList finds
 * a vertical LinearLayoutManager, toRowLayout rewrites the cell before the ViewHolder caches its
 * time, icon and temperature views. The shape is therefore fixed when a holder is created, and
 * onBindViewHolder only fills in texts and the icon.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.models.HourlyWeather;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import java.util.List;

/**
 * Shows forecast cells (time, icon, temperature). In a horizontal list each cell is a narrow
 * column; in a vertical list (the full hourly list) each cell is laid out as a full-width row.
 * The list is the caller's: it changes it in place and calls notifyDataSetChanged.
 */
public class ForecastAdapter extends RecyclerView.Adapter<ForecastAdapter.ViewHolder> {

    private final Context context;
    private final List<HourlyWeather> items;

    public ForecastAdapter(Context context, List<HourlyWeather> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires the root of item_forecast to be a LinearLayout, since toRowLayout
        // changes its orientation.
        LinearLayout row = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_forecast, parent, false);
        if (isVerticalList(parent)) {
            toRowLayout(row);
        }
        return new ViewHolder(row);
    }

    /**
     * Returns false when the parent is not a RecyclerView, when its layout manager is not a
     * LinearLayoutManager, or when the list is horizontal; in all those cases the cell stays a
     * column.
     */
    private boolean isVerticalList(ViewGroup parent) {
        if (parent instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
            return layoutManager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.VERTICAL;
        }
        return false;
    }

    /**
     * Turns the column cell into a full-width row: time on the left, icon, temperature on the right.
     */
    private void toRowLayout(LinearLayout row) {
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Reuses the params the inflater made from the parent, so only the width changes.
        ViewGroup.LayoutParams rowParams = row.getLayoutParams();
        rowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        row.setLayoutParams(rowParams);

        TextView timeView = (TextView) row.findViewById(R.id.tv_forecast_time);
        TextView tempView = (TextView) row.findViewById(R.id.tv_forecast_temp);
        // Width 0 with weight 1 on both text views splits the width left after the icon evenly
        // between them, which pushes the time to the start and the temperature to the end.
        timeView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        timeView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tempView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tempView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HourlyWeather item = items.get(position);
        holder.timeView.setText(item.getTime());
        holder.tempView.setText(item.getTemperature());
        WeatherUtils.loadWeatherIcon(context, holder.iconView, item.getIconUrl());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView timeView;
        final ImageView iconView;
        final TextView tempView;

        ViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.tv_forecast_time);
            iconView = (ImageView) itemView.findViewById(R.id.iv_forecast_icon);
            tempView = (TextView) itemView.findViewById(R.id.tv_forecast_temp);
        }
    }
}
