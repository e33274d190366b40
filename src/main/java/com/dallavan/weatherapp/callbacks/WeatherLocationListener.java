/*
 * Callbacks for a location list: changed selection positions, and one clicked location.
 */
package com.dallavan.weatherapp.callbacks;

import com.dallavan.weatherapp.models.ItemWeatherLocation;

public interface WeatherLocationListener {
    void onSelectionChanged(int... positions);

    void onLocationClicked(ItemWeatherLocation clickedLocation);
}
