/*
 * Robolectric tests of how the app reacts to network changes and failed requests. A connectivity
 * broadcast shows the "connected" toast and reloads tab 0, and once the active network is cleared
 * it shows the no-network toast instead. With the local server stopped, two saved places load
 * nothing but their spinners stop, and a location search shows the no-result toast. Then a server
 * on the weather service's port answers HTML to a pulled refresh, which must still end. The second
 * test restarts the normal server in finally.
 */
package com.dallavan.weatherapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.dallavan.weatherapp.AppHost.app;
import static com.dallavan.weatherapp.LaunchTest.refreshing;
import static com.dallavan.weatherapp.LaunchTest.tab;
import static com.dallavan.weatherapp.LaunchTest.text;
import static com.dallavan.weatherapp.LaunchTest.waitForLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** Job 11: a network change says "connected" and reloads tab 0, or says there is no network. */
    @Test
    public void networkChangeReloadsOrSaysNoNetwork() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        MainActivity activity = host.launchMain().get();
        LaunchTest.waitForPlace(host, activity, "Paris", "Europe/Paris");
        TextView temp = (TextView) tab(activity, 0).findViewById(R.id.tv_header_temp);
        // The temperature is emptied so that waitForLoad below waits until the reload fills it
        // again.
        temp.setText("");
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertEquals(activity.getString(R.string.network_connected), ShadowToast.getTextOfLatestToast());
        waitForLoad(host, tab(activity, 0), temp);
        // Only after the reload is the network cleared, so the second broadcast must take the
        // no-network path.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
        assertEquals(activity.getString(R.string.network), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The tasks' error paths: with the server down nothing loads but the spinners stop and a
     * search finds nothing; a bad answer to a tab's weather shows nothing but ends its refresh.
     */
    @Test
    public void serverDownOrBadAnswerEndsTheRefresh() throws Exception {
        // Every request in this test fails until a server is bound again below.
        AppHost.stopServer();
        HttpServer bad = null;
        try {
            // Two saved places give two tabs, so the failure is seen both on tab 0 and on another
            // tab.
            WeatherUtils.saveLocations(Arrays.asList(new ItemWeatherLocation("Paris", 48.8566, 2.3522),
                    new ItemWeatherLocation("Tokyo", 35.6762, 139.6503)));
            // a cache left by an earlier session: tab 0 shows its saved place and every tab loads
            new File(app().getCacheDir(), "LoadWeatherInfoAsync.json").createNewFile();
            AppHost host = new AppHost();
            MainActivity activity = host.launchMain().get();
            View other = tab(activity, 1);
            waitForLoad(host, tab(activity, 0), null);
            waitForLoad(host, other, null);
            // The joined text is empty only if both temperatures stayed empty.
            assertEquals("", text(tab(activity, 0), R.id.tv_header_temp) + text(other, R.id.tv_header_temp));

            activity.findViewById(R.id.nav_location).performClick();
            // The edit screen is built from the intent that the drawer's location item started.
            WEditLocationActivity edit = Robolectric.buildActivity(WEditLocationActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ((EditText) edit.findViewById(R.id.ed_input_search)).setText("Paris");
            edit.findViewById(R.id.iv_action_search).performClick();
            final String none = activity.getString(R.string.no_item_found);
            host.waitFor("no result toast", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return none.equals(ShadowToast.getTextOfLatestToast());
                }
            });

            // The port comes from the service URL, so requests from the app reach this server in
            // place of the normal one.
            int port = Uri.parse(activity.getString(R.string.weather_service_url)).getPort();
            bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            bad.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    // The declared length of 6 is the byte count of "<html>", a body that does not
                    // hold the expected weather data.
                    exchange.sendResponseHeaders(200, 6);
                    exchange.getResponseBody().write("<html>".getBytes("UTF-8"));
                    exchange.close();
                }
            });
            bad.start();
            RefreshTest.pull(other);
            // The spinner must start on the pull and then stop even though the answer can't be
            // read.
            assertTrue(refreshing(other));
            waitForLoad(host, other, null);
            assertEquals("", text(other, R.id.tv_header_temp));
        } finally {
            // bad stays null if the test fails before the server is created.
            if (bad != null) {
                bad.stop(0);
            }
            AppHost.startServer();
        }
    }
}
