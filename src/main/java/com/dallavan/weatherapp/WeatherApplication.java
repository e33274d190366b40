package com.dallavan.weatherapp;

import android.app.Application;

import com.dallavan.weatherapp.util.AppInitializer;

/**
 * Initialises the app's settings before any activity, service or receiver uses them.
 */
public class WeatherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
    }
}
