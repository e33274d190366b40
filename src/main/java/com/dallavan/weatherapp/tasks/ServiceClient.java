package com.dallavan.weatherapp.tasks;

import android.content.Context;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainforecast.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP GET shared by the tasks. The base URL of the weather and place service is the string
 * resource weather_service_url; paths and query strings are the service's (/search, /locate,
 * /geocode, /weather).
 */
final class ServiceClient {

    private static final int TIMEOUT_MS = 10000;

    private ServiceClient() {
    }

    /**
     * Returns the body of GET base URL + pathAndQuery as UTF-8 text. Any status other than 200
     * is an IOException.
     */
    static String get(Context context, String pathAndQuery) throws IOException {
        URL url = new URL(context.getString(R.string.weather_service_url) + pathAndQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** A place object of the service, {"name","lat","lon"}. */
    static ItemWeatherLocation toLocation(JSONObject place) throws JSONException {
        return new ItemWeatherLocation(place.getString("name"), place.getDouble("lat"), place.getDouble("lon"));
    }
}
