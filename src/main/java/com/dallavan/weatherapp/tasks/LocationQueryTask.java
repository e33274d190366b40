/*
 * Resolves a single place off the main thread. doInBackground chooses /locate or /search by
 * whether the query is empty and turns the JSON into an ItemWeatherLocation through ServiceClient.
 * onPostExecute then hands that result, or null, to the listener on the main thread.
 * setQueryListener must be called before execute, because onPostExecute calls the listener without
 * a null check.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Finds one place. An empty query asks the service where it is (/locate); any other text is
 * searched (/search) and the first match is taken. The listener gets null on failure or when
 * nothing matches.
 */
public class LocationQueryTask extends AsyncTask<Void, Void, ItemWeatherLocation> {
    private static final String TAG = LocationQueryTask.class.getSimpleName();

    public interface LocationQueryListener {
        void onLocationLoaded(ItemWeatherLocation item);
    }

    private final Context context;
    private final String query;
    private LocationQueryListener listener;

    public LocationQueryTask(Context context, String query) {
        this.context = context.getApplicationContext();
        this.query = query;
    }

    public void setQueryListener(LocationQueryListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemWeatherLocation doInBackground(Void... params) {
        try {
            // The query must be non-null: isEmpty on null throws a NullPointerException, which the
            // catch does not cover.
            if (query.isEmpty()) {
                return ServiceClient.toLocation(new JSONObject(ServiceClient.get(context, "/locate")));
            }
            // The text is URL-encoded as UTF-8, so "São Paulo" is sent as "S%C3%A3o+Paulo".
            JSONArray result = new JSONArray(ServiceClient.get(context, "/search?q=" + URLEncoder.encode(query, "UTF-8")));
            // An empty result array gives null rather than an exception, and any matches after the
            // first are ignored.
            return result.length() > 0 ? ServiceClient.toLocation(result.getJSONObject(0)) : null;
        } catch (IOException | JSONException e) {
            AppLog.debug(TAG, "location query failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemWeatherLocation item) {
        listener.onLocationLoaded(item);
    }
}
