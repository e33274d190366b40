package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Names a position: params are latitude and longitude, the service's /geocode gives the name of
 * the nearest place. The listener is only called with a result; a failure is just logged.
 */
public class GeocodeTask extends AsyncTask<Double, Void, ItemWeatherLocation> {
    private static final String TAG = GeocodeTask.class.getSimpleName();

    public interface GeocodeListener {
        void onLocationResolved(ItemWeatherLocation item);
    }

    private final Context context;
    private GeocodeListener listener;

    public GeocodeTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setGeocodeListener(GeocodeListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemWeatherLocation doInBackground(Double... params) {
        try {
            String json = ServiceClient.get(context, "/geocode?lat=" + params[0] + "&lon=" + params[1]);
            return ServiceClient.toLocation(new JSONObject(json));
        } catch (IOException | JSONException e) {
            AppLog.debug(TAG, "geocode failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemWeatherLocation item) {
        if (item != null) {
            listener.onLocationResolved(item);
        }
    }
}
