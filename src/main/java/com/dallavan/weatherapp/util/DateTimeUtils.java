package com.dallavan.weatherapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts, and the meaning of the hourly forecast codes (fctcode).
 */
public class DateTimeUtils {

    /** Texts of the fctcodes 1 to 24, by code; 0 and 17 have none. */
    private static final String[] FORECAST_TEXTS = {
            "", "Clear", "Partly Cloudy", "Mostly Cloudy", "Cloudy", "Hazy", "Foggy", "Very Hot",
            "Very Cold", "Blowing Snow", "Chance of Showers", "Showers", "Chance of Rain", "Rain",
            "Chance of a Thunderstorm", "Thunderstorm", "Flurries", "", "Chance of Snow Showers",
            "Snow Showers", "Chance of Snow", "Snow", "Chance of Ice Pellets", "Ice Pellets", "Blizzard"};

    /**
     * Returns {day label, "HH:mm"} for now in the given zone, e.g. {"Fri, 18 Dec", "14:05"}.
     */
    public static String[] getTimeZoneParts(String tzLong) {
        TimeZone zone = TimeZone.getTimeZone(tzLong);
        Date now = new Date();
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
        dayFormat.setTimeZone(zone);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeFormat.setTimeZone(zone);
        return new String[]{dayFormat.format(now), timeFormat.format(now)};
    }

    /** The device time as "HH:mm". */
    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /** The device date, e.g. "Friday, 18 December". */
    public static String getCurrentDate() {
        return new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault()).format(new Date());
    }

    /** True for the codes 14 (chance of a thunderstorm) and 15 (thunderstorm). */
    public static boolean isThunderstorm(String fctcode) {
        return "14".equals(fctcode) || "15".equals(fctcode);
    }

    /** The text of a fctcode, or "" when the code is unknown. */
    public static String getForecastText(String fctcode) {
        int code;
        try {
            code = Integer.parseInt(fctcode);
        } catch (NumberFormatException e) {
            return "";
        }
        return code > 0 && code < FORECAST_TEXTS.length ? FORECAST_TEXTS[code] : "";
    }
}
