package com.dallavan.weatherapp.forecast;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments: keeps the hosting activity once attached.
 */
public class BaseWeatherFragment extends Fragment {

    /**
     * The hosting activity, set in onAttach. Typed as FragmentActivity (an Activity) because
     * subclasses pass it to WeatherUtils.showFragment.
     */
    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }
}
