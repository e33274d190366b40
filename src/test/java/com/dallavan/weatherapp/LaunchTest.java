package com.dallavan.weatherapp;

import android.widget.TextView;

import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launchShowsWeatherOfCurrentPlace() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        final MainActivity activity = host.launchMain().get();
        host.waitFor("tab 0 weather", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView temp = (TextView) activity.findViewById(R.id.tv_header_temp);
                return temp != null && temp.getText().length() > 0;
            }
        });
        AppHost.screenshot(AppHost.content(activity), "launch");
        assertTrue(((TextView) activity.findViewById(R.id.tv_header_status)).getText().length() > 0);
    }
}
