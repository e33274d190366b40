/*
 * Holds the widget's display strings and the place's coordinates as a plain mutable bean with no
 * constructor of its own. Every string starts null and both coordinates start at 0.0 until set.
 * WeatherAppWidgetProvider.buildViews reads it to fill the widget's text and icon views.
 */
package com.dallavan.weatherapp.models;

/**
 * The values the home-screen widget shows for the current place, kept as display strings.
 */
public class ItemWeatherWidget {

    private String locationName;
    /**
     * A bare number without the degree sign: buildViews appends "°" itself, so "21" shows as
     * "21°".
     */
    private String temperature;
    /**
     * Shown after the localized high label and a space, for example label + " 25". lowTemp is
     * shown the same way after the low label.
     */
    private String highTemp;
    private String lowTemp;
    private String wind;
    private String weather;
    /**
     * When null, buildViews leaves the layout's icon as it is; otherwise it turns the URL into an
     * "ic_" drawable name.
     */
    private String iconUrl;
    private String time;
    private String date;
    private double latitude;
    private double longitude;

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(String highTemp) {
        this.highTemp = highTemp;
    }

    public String getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(String lowTemp) {
        this.lowTemp = lowTemp;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
