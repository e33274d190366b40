package com.dallavan.weatherapp.callbacks;

/**
 * Holds the listener that keeps the app's list of places (the location tabs), so the edit
 * screen can report added and removed places to it. Used from the main thread only.
 */
public class AppDataManager {

    private static AppDataManager instance = null;
    private WeatherLocationListener locationListener = null;

    public static AppDataManager getInstance() {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    public WeatherLocationListener getLocationListener() {
        return locationListener;
    }

    public void setLocationListener(WeatherLocationListener locationListener) {
        this.locationListener = locationListener;
    }
}
