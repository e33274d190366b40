/*
 * Hands the app's package name to a callback fixed at construction. Because it runs as an
 * AsyncTask, the callback runs on the main thread after the background step.
 */
package com.dallavan.weatherapp.tasks;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Gives the id for the app's store page link: the app's own package name.
 */
public class PlayStoreUrlTask extends AsyncTask<Void, Void, String> {

    public interface UrlCallback {
        void onResult(String urlParam);
    }

    private final Context context;
    private final UrlCallback callback;

    public PlayStoreUrlTask(Context context, UrlCallback callback) {
        // The application context is kept, so a running task does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        return context.getPackageName();
    }

    @Override
    protected void onPostExecute(String id) {
        callback.onResult(id);
    }
}
