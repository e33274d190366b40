package com.dallavan.weatherapp.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The current weather icon URL of each tab (or lock screen page), by index.
 */
public class WeatherIconCache {

    public static Map<Integer, String> iconUrls = new HashMap<>();
}
