/*
 * Checks that the three unit options change what is shown in three places: the drawer toggles on a
 * launched MainActivity, ForecastBinder.bindConditions on hand-made views, and SunriseView's hand
 * with 12-hour sunrise and sunset labels. The options are global preferences, so after each test
 * the @After method sets all three back to true, the metric and 24-hour side.
 */
package com.dallavan.weatherapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.customviews.SunriseView;
import com.dallavan.weatherapp.util.ForecastBinder;
import com.dallavan.weatherapp.util.Preferences;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4 (units in the drawer) and the unit-dependent binding and drawing it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {

    /**
     * These are the option keys for temperature, distance and time format. True gives °C, km and
     * the 24-hour clock; false gives °F, mi and mph, and AM/PM.
     */
    private static final String[] KEYS = {"EXTRA_OPTION_TEMPERATURE", "EXTRA_OPTION_DISTANCE", "EXTRA_OPTION_TIME_FORMAT"};

    @After
    public void defaultUnits() {
        for (String key : KEYS) {
            WeatherUtils.setOption(key, true);
        }
    }

    @Test
    public void drawerTogglesSaveUnitsAndShownValuesFollow() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        final MainActivity main = host.launchMain().get();
        final TextView temp = (TextView) main.findViewById(R.id.tv_header_temp);
        final TextView unit = (TextView) main.findViewById(R.id.tv_header_unittemp);
        final TextView wind = (TextView) main.findViewById(R.id.tv_wind);
        final TextView time = (TextView) main.findViewById(R.id.tv_header_time);
        final LinearLayout info = (LinearLayout) main.findViewById(R.id.ln_weather_footer_ext);
        // The fifth row of the footer's extra information is taken as visibility; its value ends
        // in km or mi.
        final TextView visibility = (TextView) info.getChildAt(4).findViewById(R.id.tv_information_ext_value);
        host.waitFor("metric weather", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This waits until the first weather is bound; in 24-hour form the header time
                // ends in two digits, a spaced colon and two digits.
                return temp.length() > 0 && wind.length() > 0 && time.getText().toString().matches(".* \\d\\d : \\d\\d");
            }
        });
        assertTrue(unit.getText().toString().equals("°C") && visibility.getText().toString().endsWith(" km"));
        double celsius = Double.parseDouble(temp.getText().toString());

        // Each click flips one option, so together they move everything from metric and 24-hour to
        // imperial and 12-hour.
        main.findViewById(R.id.toggle_temperature).performClick();
        main.findViewById(R.id.toggle_distance).performClick();
        main.findViewById(R.id.toggle_time).performClick();
        host.waitFor("imperial weather", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unit.getText().toString().equals("°F") && wind.getText().toString().endsWith(" mph")
                        && visibility.getText().toString().endsWith(" mi") && time.getText().toString().endsWith("M");
            }
        });
        // The toggles must also save the options; true as the default catches a key that was never
        // written.
        for (String key : KEYS) {
            assertFalse(key, Preferences.getInstance().getBoolean(key, true));
        }
        // Both readings are whole degrees, so they can disagree by up to 1.4 (0.5 × 9/5 for the
        // rounded °C plus 0.5 for the rounded °F), which the 1.5 tolerance allows.
        assertEquals(celsius * 9 / 5 + 32, Double.parseDouble(temp.getText().toString()), 1.5);
        // In 12-hour form the hour has no leading zero and runs from 1 to 12.
        assertTrue(time.getText().toString(), time.getText().toString().matches(".* ([1-9]|1[0-2]):[0-5]\\d [AP]M"));
    }

    @Test
    public void bindConditionsFollowsUnits() {
        HashMap<String, String> weather = new HashMap<>();
        // The map holds both unit forms of each reading, so the same map can be bound once per
        // setting.
        for (String pair : ("temp_c=20 temp_f=68 wind_dir=NE wind_kph=16 wind_mph=10 precip_today_metric=2.5 "
                + "precip_today_in=0.10 pressure_mb=1015 pressure_in=29.97 dewpoint_c=9 dewpoint_f=48 high_celsius=24 "
                + "high_fahrenheit=75 sunrise_hour=6 sunrise_minute=45").split(" ")) {
            weather.put(pair.split("=")[0], pair.split("=")[1]);
        }
        String[] keys = {"tv_temp", "tv_wind", "tv_precip", "tv_pressure", "tv_dew_point", "tv_temp_max", "tv_sunrise"};
        TextView[] views = new TextView[keys.length];
        for (int i = 0; i < keys.length; i++) {
            views[i] = new TextView(AppHost.app());
        }
        // Keys and views are given in matching order, and texts reads the views back in that
        // order.
        HashMap<String, TextView> map = ForecastBinder.bindTextViews(new HashMap<String, TextView>(), keys, views);
        ForecastBinder.bindConditions(map, weather);
        // Metric gives 20 from temp_c, 16 kph, 2.5 mm and 1015 mbar; dew point and high carry a
        // bare degree sign, and sunrise stays 6:45.
        assertEquals("20|NE | 16 kph|2.5 mm|1015 mbar|9°|24°|6:45", texts(views));
        for (String key : KEYS) {
            WeatherUtils.setOption(key, false);
        }
        ForecastBinder.bindConditions(map, weather);
        // Imperial picks the _f, mph and _in values; pressure is also labelled in, and sunrise
        // gains AM.
        assertEquals("68|NE | 10 mph|0.10 in|29.97 in|48°|75°|6:45 AM", texts(views));
    }

    @Test
    public void sunriseArcReadsTwelveHourLabels() {
        SunriseView view = new SunriseView(AppHost.app());
        // A 400 by 200 layout puts the arc's centre at x 200, which is where hand looks for the
        // line.
        view.layout(0, 0, 400, 200);
        // 13:15 is half way from 6:45 AM to 7:45 PM: the hand points straight up (270 degrees)
        view.setTimes("6:45 AM", "7:45 PM", "13:15");
        float[] hand = hand(view);
        assertNotNull("no hand drawn", hand);
        // Screen y grows downward, so a hand pointing up has a negative dy; atan2 then gives -90,
        // and adding 360 turns that into 270.
        assertEquals(270, (Math.toDegrees(Math.atan2(hand[3] - hand[1], hand[2] - hand[0])) + 360) % 360, 1.5);
        view.setTimes("6:45 AM", "7:45 PM", "20:30"); // after sunset: no sun, no hand
        assertNull(hand(view));
    }

    /** Draws the animation to its end; the last line drawn from the arc's centre (x 200) is the hand. */
    private static float[] hand(SunriseView view) {
        // The one-element array lets the anonymous Canvas store the last matching line.
        final float[][] last = new float[1][];
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                // Only lines that start at the arc's centre count; all other lines the view draws
                // are ignored.
                if (x1 == 200f) {
                    last[0] = new float[]{x1, y1, x2, y2};
                }
            }
        };
        view.setAnimationEnabled(true);
        // The animation advances with each draw, and 400 draws take it to its end, so the last
        // line kept is the hand's final place.
        for (int i = 0; i < 400; i++) {
            view.draw(canvas);
        }
        // Null means no line from the centre was drawn at all.
        return last[0];
    }

    private static String texts(TextView[] views) {
        StringBuilder text = new StringBuilder();
        for (TextView view : views) {
            // A bar goes between views but not before the first one.
            text.append(text.length() > 0 ? "|" : "").append(view.getText());
        }
        return text.toString();
    }
}
