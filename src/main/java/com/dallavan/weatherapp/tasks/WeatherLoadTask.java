package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Loads the weather of one place for one tab from the service's /weather, or from that tab's
 * cache file when cacheAllowed is true (updated less than 30 s ago, or no network) and the file
 * exists and holds the same place. A network answer is written to the cache file and the
 * tab's EXTRA_LAST_UPDATED_<tab> time and EXTRA_LAST_PLACE_<tab> place are saved. The five
 * data callbacks run on the background thread; onLocationWeatherUpdated comes last on the main
 * thread, also after a failure.
 */
public class WeatherLoadTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = WeatherLoadTask.class.getSimpleName();

    public interface ForecastListener {
        void onCurrentWeatherUpdated(HashMap<String, String> current, int tabIndex);

        void onSummaryUpdated(HashMap<String, String> summary, int tabIndex);

        void onWeatherDetailUpdated(HashMap<String, String> astronomy, int tabIndex);

        void onHourlyForecastUpdated(List<HashMap<String, String>> hourly, int tabIndex);

        void onDailyForecastUpdated(List<HashMap<String, String>> daily, int tabIndex);

        void onLocationWeatherUpdated(ItemWeatherLocation item, int tabIndex);
    }

    private final Context context;
    private final ItemWeatherLocation item;
    private final boolean cacheAllowed;
    private final int tabIndex;
    private ForecastListener listener;

    public WeatherLoadTask(Context context, ItemWeatherLocation item, boolean cacheAllowed, int tabIndex) {
        this.context = context.getApplicationContext();
        this.item = item;
        this.cacheAllowed = cacheAllowed;
        this.tabIndex = tabIndex;
    }

    public void setForecastListener(ForecastListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> current;
        HashMap<String, String> summary;
        HashMap<String, String> astronomy;
        List<HashMap<String, String>> hourly;
        List<HashMap<String, String>> daily;
        try {
            File cacheFile = new File(context.getCacheDir(), tabIndex == 0
                    ? "LoadWeatherInfoAsync.json" : String.format("LoadWeatherInfoAsync_tab_%d.json", tabIndex));
            // The cache is per tab, and a tab's place can change (a new fix for tab 0): it only
            // serves the place it was loaded for.
            String place = item.getLatitude() + "," + item.getLongitude();
            boolean fromCache = cacheAllowed && cacheFile.exists()
                    && place.equals(Preferences.getInstance().getString("EXTRA_LAST_PLACE_" + tabIndex, null));
            String json = fromCache ? ServiceClient.readText(new FileInputStream(cacheFile))
                    : ServiceClient.get(context, "/weather?lat=" + item.getLatitude() + "&lon=" + item.getLongitude());
            AppLog.debug(TAG, "tab " + tabIndex + " weather from " + (fromCache ? "cache" : "network"));

            JSONObject root = new JSONObject(json);
            current = toMap(root.getJSONObject("current"));
            summary = toMap(root.getJSONObject("summary"));
            astronomy = toMap(root.getJSONObject("astronomy"));
            hourly = toList(root.getJSONArray("hourly"));
            daily = toList(root.getJSONArray("daily"));

            if (!fromCache) {
                OutputStream out = new FileOutputStream(cacheFile);
                try {
                    out.write(json.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                Preferences.getInstance().putLong("EXTRA_LAST_UPDATED_" + tabIndex, System.currentTimeMillis());
                Preferences.getInstance().putString("EXTRA_LAST_PLACE_" + tabIndex, place);
            }
        } catch (IOException | JSONException e) {
            AppLog.debug(TAG, "weather load failed for tab " + tabIndex + ": " + e);
            return false;
        }
        listener.onCurrentWeatherUpdated(current, tabIndex);
        listener.onSummaryUpdated(summary, tabIndex);
        listener.onWeatherDetailUpdated(astronomy, tabIndex);
        listener.onHourlyForecastUpdated(hourly, tabIndex);
        listener.onDailyForecastUpdated(daily, tabIndex);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        listener.onLocationWeatherUpdated(item, tabIndex);
    }

    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    private static List<HashMap<String, String>> toList(JSONArray array) throws JSONException {
        List<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toMap(array.getJSONObject(i)));
        }
        return list;
    }
}
