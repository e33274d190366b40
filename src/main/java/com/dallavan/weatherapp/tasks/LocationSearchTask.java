/*
 * Runs a name search off the main thread and delivers the matches to the listener on the main
 * thread, in the order the service's array gives them. Each array element goes through
 * ServiceClient.toLocation. A failure at any element drops the partial list, so the listener sees
 * all results or none.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches places by name (param: the text) with the service's /search. The listener gets the
 * matches, or an empty list when there are none or the search failed.
 */
public class LocationSearchTask extends AsyncTask<String, Void, ArrayList<ItemWeatherLocation>> {
    private static final String TAG = LocationSearchTask.class.getSimpleName();

    public interface LocationSearchListener {
        void onSearchResultsLoaded(ArrayList<ItemWeatherLocation> result);
    }

    private final Context context;
    private LocationSearchListener listener;

    public LocationSearchTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns this so the call can be chained before execute. The listener must be set, because
     * onPostExecute calls it without a null check.
     */
    public LocationSearchTask setListener(LocationSearchListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected ArrayList<ItemWeatherLocation> doInBackground(String... params) {
        ArrayList<ItemWeatherLocation> result = new ArrayList<>();
        try {
            // execute needs at least one string, since params[0] is read without a length check.
            JSONArray places = new JSONArray(ServiceClient.get(context, "/search?q=" + URLEncoder.encode(params[0], "UTF-8")));
            for (int i = 0; i < places.length(); i++) {
                result.add(ServiceClient.toLocation(places.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            AppLog.debug(TAG, "search failed: " + e);
            // Clearing keeps the all-or-nothing rule: if element 3 of 5 is malformed, the two
            // places already added are discarded.
            result.clear();
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<ItemWeatherLocation> result) {
        listener.onSearchResultsLoaded(result);
    }
}
