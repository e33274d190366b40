package com.dallavan.weatherapp.models;

/**
 * One cell of a forecast strip: a label (an hour, or a short weekday for a day), the weather icon
 * URL and a temperature text (one value for an hour, "high° / low°" for a day).
 */
public class HourlyWeather {

    private final String time;
    private final String iconUrl;
    private final String temperature;

    public HourlyWeather(String time, String iconUrl, String temperature) {
        this.time = time;
        this.iconUrl = iconUrl;
        this.temperature = temperature;
    }

    public String getTime() {
        return time;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTemperature() {
        return temperature;
    }
}
