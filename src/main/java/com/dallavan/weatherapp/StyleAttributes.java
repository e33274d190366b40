package com.dallavan.weatherapp;

import com.weatherteam.rainforecast.R;

/**
 * Attribute sets of the app's custom views, read with obtainStyledAttributes.
 */
public final class StyleAttributes {

    public static final class Styleable {
        /** SunriseView: 0 line colour, 1 text colour, 2 gradient start, 3 gradient end, 4 duration, 5 text size. */
        public static final int[] SunriseViewStyle = {
                R.attr.sunriseLineColor, R.attr.sunriseTextColor, R.attr.sunriseGradientStart,
                R.attr.sunriseGradientEnd, R.attr.sunriseDuration, R.attr.sunriseTextSize
        };
    }
}
