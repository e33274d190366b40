/*
 * Mutable holder of the texts the ongoing notification shows for the current place. Each field
 * starts null except iconUrl, which starts as "", so reading it before any setIconUrl gives an
 * empty string rather than null.
 */
package com.dallavan.weatherapp.models;

import android.graphics.Bitmap;

/**
 * What the ongoing notification shows for the current place.
 */
public class WeatherInfo {

    private String locationName;
    private String weather;
    /**
     * Starts empty, not null, so string work on it before a setter call does not throw.
     */
    private String iconUrl = "";
    private String temperature;
    private String time;
    /**
     * An icon already decoded; when null the notification takes the icon from iconUrl.
     */
    private Bitmap iconBitmap = null;

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }
}
