/*
 * Binds a list of DailyWeather records to RecyclerView rows. onCreateViewHolder inflates
 * item_daily, and the ViewHolder looks up its five views once. onBindViewHolder then copies one
 * record's day, conditions, high and low texts into those views and hands the icon URL to
 * WeatherUtils.loadWeatherIcon. The row count is read from the list on each call, so changes to it
 * show only after the caller notifies the adapter.
 */
package com.dallavan.weatherapp.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.weatherapp.models.DailyWeather;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import java.util.List;

/**
 * Shows one row per day: day, icon, conditions, high and low. The list is the caller's.
 */
public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read the caller's list
     * directly.
     */
    private final List<DailyWeather> items;

    public DailyAdapter(Context context, List<DailyWeather> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row layout params from the parent,
        // but leaves the RecyclerView to attach it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DailyWeather item = items.get(position);
        holder.dayView.setText(item.getDay());
        holder.conditionView.setText(item.getCondition());
        holder.highView.setText(item.getHighTemp());
        holder.lowView.setText(item.getLowTemp());
        WeatherUtils.loadWeatherIcon(context, holder.iconView, item.getIconUrl());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dayView;
        final ImageView iconView;
        final TextView conditionView;
        final TextView highView;
        final TextView lowView;

        ViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, so a rebind only sets their contents.
            dayView = (TextView) itemView.findViewById(R.id.tv_daily_day);
            iconView = (ImageView) itemView.findViewById(R.id.iv_daily_icon);
            conditionView = (TextView) itemView.findViewById(R.id.tv_daily_condition);
            highView = (TextView) itemView.findViewById(R.id.tv_daily_high);
            lowView = (TextView) itemView.findViewById(R.id.tv_daily_low);
        }
    }
}
