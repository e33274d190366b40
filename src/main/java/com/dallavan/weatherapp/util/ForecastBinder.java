/*
 * Turns string-keyed weather maps into shown text and list items, choosing each value by the
 * global flags in WeatherUtils.UnitSettings. bindTextViews builds the key-to-view map that
 * bindConditions then walks, and each key picks the weather entries to read and the unit suffix to
 * add. The list builders map each record to a model item in record order. They share high, low and
 * formatTime, so their degree and time text matches the conditions views. The flags are read at
 * call time, so text already bound keeps its old units until it is bound again.
 */
package com.dallavan.weatherapp.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.models.DailyWeather;
import com.dallavan.weatherapp.models.HourlyWeather;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts weather data maps into views and list items, in the chosen units.
 */
public class ForecastBinder {

    /**
     * Puts keys[i] -> views[i] into the map and returns it.
     */
    public static HashMap<String, TextView> bindTextViews(HashMap<String, TextView> map, String[] keys, TextView[] views) {
        // Pairs by index with keys driving the loop, so views must be at least as long as keys or
        // an ArrayIndexOutOfBoundsException is thrown. Extra views are ignored, and a repeated key
        // keeps its last view.
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], views[i]);
        }
        return map;
    }

    /**
     * Sets each view of the map (keyed as tv_temp, tv_wind, ...) from the weather map.
     */
    public static void bindConditions(HashMap<String, TextView> views, HashMap<String, String> weather) {
        // The flags are read once, so every view in this pass uses the same units.
        boolean celsius = WeatherUtils.UnitSettings.isCelsius;
        boolean imperial = WeatherUtils.UnitSettings.isImperial;
        for (Map.Entry<String, TextView> entry : views.entrySet()) {
            TextView view = entry.getValue();
            // A null view is skipped, so callers may pass keys whose view is absent from the
            // current layout.
            if (view == null) {
                continue;
            }
            String text;
            switch (entry.getKey()) {
                case "tv_temp":
                    // Unlike the min, max, dew point and wind chill cases, no degree sign is added
                    // here.
                    text = celsius ? weather.get("temp_c") : weather.get("temp_f");
                    break;
                case "tv_wind":
                    // Example: wind_dir "NW" and wind_kph "12" in metric give "NW | 12 kph".
                    // Concatenation turns a missing entry into the text "null".
                    text = weather.get("wind_dir") + " | "
                            + (imperial ? weather.get("wind_mph") + " mph" : weather.get("wind_kph") + " kph");
                    break;
                case "tv_weather_status":
                    text = weather.get("weather");
                    break;
                case "tv_humidity":
                    text = weather.get("relative_humidity");
                    break;
                case "tv_precip":
                    text = imperial ? weather.get("precip_today_in") + " in" : weather.get("precip_today_metric") + " mm";
                    break;
                case "tv_wind_chill":
                    text = (celsius ? weather.get("windchill_c") : weather.get("windchill_f")) + "°";
                    break;
                case "tv_dew_point":
                    text = (celsius ? weather.get("dewpoint_c") : weather.get("dewpoint_f")) + "°";
                    break;
                case "tv_pressure":
                    text = imperial ? weather.get("pressure_in") + " in" : weather.get("pressure_mb") + " mbar";
                    break;
                case "tv_temp_max":
                    text = (celsius ? weather.get("high_celsius") : weather.get("high_fahrenheit")) + "°";
                    break;
                case "tv_temp_min":
                    text = (celsius ? weather.get("low_celsius") : weather.get("low_fahrenheit")) + "°";
                    break;
                case "tv_sunrise":
                    // Example: sunrise_hour "6" and sunrise_minute "5" give "6:5". In 12-hour mode
                    // formatTime pads this to "6:05 AM", but in 24-hour mode it stays "6:5".
                    text = formatTime(weather.get("sunrise_hour") + ":" + weather.get("sunrise_minute"));
                    break;
                case "tv_sunset":
                    text = formatTime(weather.get("sunset_hour") + ":" + weather.get("sunset_minute"));
                    break;
                default:
                    // Unknown keys skip setText, so those views keep whatever text they had.
                    continue;
            }
            view.setText(text);
        }
    }

    /** Hourly maps to strip items: time, icon, temperature. */
    public static List<HourlyWeather> buildHourlyItems(List<HashMap<String, String>> records) {
        List<HourlyWeather> items = new ArrayList<>();
        for (HashMap<String, String> map : records) {
            String time = formatTime(map.get("hour") + ":" + map.get("min"));
            // The unit flag is read for each record, so every item follows the setting current at
            // this call.
            String temp = (WeatherUtils.UnitSettings.isCelsius ? map.get("temp_c") : map.get("temp_f")) + "°";
            // Items keep the order of records. A missing hour or min becomes the text "null",
            // which to12HourFormat cannot parse.
            items.add(new HourlyWeather(time, map.get("icon_url"), temp));
        }
        return items;
    }

    /** Daily maps to strip items: short weekday, icon, "high° / low°". */
    public static List<HourlyWeather> buildDailyItems(List<HashMap<String, String>> records) {
        List<HourlyWeather> items = new ArrayList<>();
        for (HashMap<String, String> map : records) {
            // Days reuse the HourlyWeather strip item. Example: high_celsius "21" and low_celsius
            // "12" in Celsius give "21° / 12°".
            items.add(new HourlyWeather(map.get("weekday_short"), map.get("icon_url"),
                    high(map) + " / " + low(map)));
        }
        return items;
    }

    /** Daily maps to list rows: weekday, icon, conditions, high, low. */
    public static List<DailyWeather> toDailyList(List<HashMap<String, String>> records) {
        List<DailyWeather> items = new ArrayList<>();
        for (HashMap<String, String> map : records) {
            // Uses the same high and low helpers as buildDailyItems, so rows and strip items show
            // the same temperatures.
            items.add(new DailyWeather(map.get("weekday"), map.get("icon_url"), map.get("conditions"),
                    high(map), low(map)));
        }
        return items;
    }

    /** Shows the "more" button and sets its click listener. */
    public static void bindMoreButton(Context context, TextView button, View.OnClickListener listener) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /**
     * A missing key yields "null°", because the null value is concatenated.
     */
    private static String high(HashMap<String, String> map) {
        return (WeatherUtils.UnitSettings.isCelsius ? map.get("high_celsius") : map.get("high_fahrenheit")) + "°";
    }

    private static String low(HashMap<String, String> map) {
        return (WeatherUtils.UnitSettings.isCelsius ? map.get("low_celsius") : map.get("low_fahrenheit")) + "°";
    }

    /** An "H:mm" time in the chosen time format. */
    private static String formatTime(String time) {
        // Example: "14:5" becomes "2:05 PM" in 12-hour mode. In 24-hour mode the input is returned
        // unchanged, so an unpadded minute stays unpadded.
        return WeatherUtils.UnitSettings.is24HourFormat ? time : WeatherUtils.to12HourFormat(time);
    }
}
