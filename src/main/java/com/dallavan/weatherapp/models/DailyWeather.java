package com.dallavan.weatherapp.models;

/**
 * One row of the daily forecast list: the day, the weather icon URL, the conditions text and the
 * high and low temperature texts.
 */
public class DailyWeather {

    private final String day;
    private final String iconUrl;
    private final String condition;
    private final String highTemp;
    private final String lowTemp;

    public DailyWeather(String day, String iconUrl, String condition, String highTemp, String lowTemp) {
        this.day = day;
        this.iconUrl = iconUrl;
        this.condition = condition;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
    }

    public String getDay() {
        return day;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getCondition() {
        return condition;
    }

    public String getHighTemp() {
        return highTemp;
    }

    public String getLowTemp() {
        return lowTemp;
    }
}
