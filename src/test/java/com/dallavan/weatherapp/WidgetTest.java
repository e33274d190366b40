package com.dallavan.weatherapp;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.dallavan.weatherapp.receivers.WeatherAppWidgetProvider;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.dallavan.weatherapp.LaunchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Job 7: once tab 0 has loaded, the home-screen widget shows the current place's weather; a
     * tap asks the weather service to reload. (Robolectric does not pass the service's update by
     * provider name on to placed widgets, so the widget is placed after the load.)
     */
    @Test
    public void widgetShowsCurrentPlace() throws Exception {
        DrawerTest.launchLoaded(new AppHost());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppHost.app()));
        View widget = widgets.getViewFor(widgets.createWidget(WeatherAppWidgetProvider.class, R.layout.widget_weather));
        assertEquals("Paris", text(widget, R.id.tv_widget_location));
        assertTrue(text(widget, R.id.tv_widget_temperature).matches("-?\\d+°"));
        assertTrue(text(widget, R.id.tv_widget_high).matches("High -?\\d+°"));
        assertTrue(text(widget, R.id.tv_widget_low).matches("Low -?\\d+°"));
        assertTrue(text(widget, R.id.tv_widget_wind).matches("\\w+ \\| \\d+ kph"));
        assertTrue(text(widget, R.id.tv_widget_weather).length() > 0);
        assertTrue(text(widget, R.id.tv_widget_time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(widget, R.id.tv_widget_date).matches("\\w{3}, \\d\\d \\w{3}"));

        widget.findViewById(R.id.widget_root).performClick();
        Intent reload = shadowOf(AppHost.app()).peekNextStartedService();
        assertEquals(WeatherService.WIDGET_ACTION, reload.getAction());
    }
}
