/*
 * Keeps one process-wide map from a class name to a LocationListener2, so services can reach the
 * screen registered under that name. getInstance creates the single instance on first use.
 */
package com.dallavan.weatherapp.services;

import com.dallavan.weatherapp.util.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds weather listeners keyed by class name.
 */
public class WeatherListenerRegistry {

    private static WeatherListenerRegistry instance = null;
    private Map<String, WeatherService.LocationListener2> listeners = new HashMap<>();

    public static WeatherListenerRegistry getInstance() {
        if (instance == null) {
            instance = new WeatherListenerRegistry();
        }
        return instance;
    }

    public WeatherService.LocationListener2 getListener(String clsName) {
        return listeners.get(clsName);
    }

    public void registerListener(WeatherService.LocationListener2 listener, String clsName) {
        AppLog.print("listen: " + listener + ", at index: " + clsName);
        // put replaces any earlier listener registered under the same name.
        listeners.put(clsName, listener);
    }

    public void unregisterListener(String clsName) {
        listeners.remove(clsName);
    }
}
