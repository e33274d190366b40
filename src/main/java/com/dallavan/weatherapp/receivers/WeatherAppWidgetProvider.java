/*
 * Builds the widget's RemoteViews from the saved ItemWeatherWidget and pushes the same views to
 * every widget instance on each update. buildViews is public and static, so it can rebuild these
 * views outside onUpdate. Tapping widget_root fires a PendingIntent that starts WeatherService
 * with WIDGET_ACTION.
 */
package com.dallavan.weatherapp.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.services.WeatherService;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

/**
 * Home-screen widget with the current place's weather, as saved by the weather service after tab
 * 0 loads. A tap on the widget asks the service to reload.
 */
public class WeatherAppWidgetProvider extends AppWidgetProvider {
    private static final String TAG = WeatherAppWidgetProvider.class.getSimpleName();

    /**
     * Builds the widget views from the saved widget data; with nothing saved the layout's
     * placeholders stay.
     */
    public static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
        // Null when nothing has been saved yet; then only the click intent is attached and the
        // layout's placeholder texts remain.
        ItemWeatherWidget data = WeatherUtils.getWidgetData();
        AppLog.debug(TAG, "buildViews data=" + data);
        if (data != null) {
            views.setTextViewText(R.id.tv_widget_location, data.getLocationName());
            // The degree sign is added here, so the saved temperature is a bare number and "21"
            // becomes "21°". The high and low lines get their label text and a space in front.
            views.setTextViewText(R.id.tv_widget_temperature, data.getTemperature() + "°");
            views.setTextViewText(R.id.tv_widget_high, context.getString(R.string.high) + " " + data.getHighTemp());
            views.setTextViewText(R.id.tv_widget_low, context.getString(R.string.low) + " " + data.getLowTemp());
            views.setTextViewText(R.id.tv_widget_wind, data.getWind());
            views.setTextViewText(R.id.tv_widget_weather, data.getWeather());
            views.setTextViewText(R.id.tv_widget_time, data.getTime());
            views.setTextViewText(R.id.tv_widget_date, data.getDate());

            String iconUrl = data.getIconUrl();
            if (iconUrl != null) {
                // Same lookup as the notification: drawable "ic_" + icon name, 0 when missing.
                int iconId = context.getResources().getIdentifier(
                        "ic_" + WeatherUtils.getIconName(iconUrl), "drawable", context.getPackageName());
                // getIdentifier returns 0 for an unknown name, so a missing drawable leaves the
                // layout's own icon in place.
                if (iconId != 0) {
                    views.setImageViewResource(R.id.iv_widget_icon, iconId);
                }
            }
        }

        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction(WeatherService.WIDGET_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent and
        // refresh its intent. FLAG_IMMUTABLE stops the sender from altering that intent.
        PendingIntent reloadIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, reloadIntent);
        return views;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.debug(TAG, "onUpdate " + appWidgetIds.length);
        // All widget ids get the same views, since the saved data is not kept per widget.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }
}
