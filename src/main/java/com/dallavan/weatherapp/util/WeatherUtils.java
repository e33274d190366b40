/*
 * Static helpers shared across the app. UnitSettings holds global unit flags that setOption
 * changes and ForecastBinder reads. Saved places and widget data are kept as JSON strings through
 * the Preferences singleton, so Preferences.initialize must run before those methods. Other
 * helpers convert time text, map icon names to drawables and background colours, open system
 * settings, store and share screens, and handle screen sizes, animations, dialogs and snackbars.
 * The unit flags live only in static memory, because setOption stores nothing.
 */
package com.dallavan.weatherapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.weatherteam.rainforecast.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unit settings, saved places, icons, system settings and small UI helpers.
 */
public class WeatherUtils {

    /**
     * These keys name the stored values. Renaming one leaves data saved under the old name unread.
     */
    private static final String KEY_LOCATIONS = "EXTRA_SAVED_LOCATIONS";
    private static final String KEY_WIDGET_DATA = "EXTRA_WIDGET_DATA";
    private static final String KEY_LAUNCH_COUNT = "EXTRA_LAUNCH_COUNT";

    /** The units chosen in the drawer. */
    public static class UnitSettings {
        /**
         * The defaults are Celsius, metric and 24-hour until setOption changes them. They are
         * plain static fields that each bind reads.
         */
        public static boolean isCelsius = true, isImperial = false, is24HourFormat = true;
    }

    /**
     * showConfirmDialog calls onPositive for OK and onNegative for Cancel, and passes the dialog
     * so the listener can dismiss it.
     */
    public interface ConfirmDialogListener {
        void onPositive(DialogInterface dialog);

        void onNegative(DialogInterface dialog);
    }

    /**
     * Applies a unit option: EXTRA_OPTION_TEMPERATURE (true = Celsius), EXTRA_OPTION_DISTANCE
     * (true = metric), EXTRA_OPTION_TIME_FORMAT (true = 24 h).
     */
    public static void setOption(String key, boolean value) {
        // Any other key changes nothing.
        if ("EXTRA_OPTION_TEMPERATURE".equals(key)) {
            UnitSettings.isCelsius = value;
        } else if ("EXTRA_OPTION_DISTANCE".equals(key)) {
            // The distance flag is stored inverted: value true (metric) sets isImperial to false.
            UnitSettings.isImperial = !value;
        } else if ("EXTRA_OPTION_TIME_FORMAT".equals(key)) {
            UnitSettings.is24HourFormat = value;
        }
    }

    // ---- time texts ----

    /** "14:05" -> "2:05 PM", "0:30" -> "12:30 AM". */
    public static String to12HourFormat(String time) {
        // The input needs a colon and numeric parts. Without a colon parts[1] throws
        // ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0].trim());
        int minute = Integer.parseInt(parts[1].trim());
        // Hours 0 and 12 both show as 12, and hour < 12 chooses AM. Examples: 0 gives 12 AM, 12
        // gives 12 PM, 13 gives 1 PM.
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format(Locale.US, "%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
    }

    /** "2:05 PM", "14:05" or "6:5" -> "H:mm" ("14:05", "6:05"); other forms are returned as they are. */
    public static String to24HourFormat(String time) {
        // Upper-casing lets lower-case "pm" and "am" match as well.
        String text = time.trim().toUpperCase(Locale.US);
        boolean pm = text.endsWith("PM");
        boolean am = text.endsWith("AM");
        if (pm || am) {
            // The suffix is cut and the rest trimmed, so "2:05 PM" becomes "2:05".
            text = text.substring(0, text.length() - 2).trim();
        }
        String[] parts = text.split(":");
        // Text without exactly one colon, such as "14:05:30", is returned as the caller gave it,
        // untrimmed.
        if (parts.length != 2) {
            return time;
        }
        int hour = Integer.parseInt(parts[0].trim());
        int minute = Integer.parseInt(parts[1].trim());
        // Examples: "2:05 PM" becomes 14:05, "12:30 PM" stays 12:30, and "12:30 AM" becomes 0:30.
        // Input without a suffix keeps its hour.
        if (pm && hour < 12) {
            hour += 12;
        } else if (am && hour == 12) {
            hour = 0;
        }
        return String.format(Locale.US, "%d:%02d", hour, minute);
    }

    /** The time one hour before an "H:mm" time, as "H:mm". */
    public static String getPreTime(String time) {
        String[] parts = time.split(":");
        // Adding 23 and taking the remainder mod 24 steps back one hour and wraps, so 0 becomes 23
        // and 5 becomes 4. The minute is kept and padded to two digits.
        int hour = (Integer.parseInt(parts[0].trim()) + 23) % 24;
        return String.format(Locale.US, "%d:%02d", hour, Integer.parseInt(parts[1].trim()));
    }

    // ---- saved places and widget data ----

    /** The saved places; index 0 is the current place. */
    public static ArrayList<ItemWeatherLocation> getSavedLocations() {
        ArrayList<ItemWeatherLocation> list = new ArrayList<>();
        // The "[]" default makes a first run yield an empty list instead of a parse error.
        String json = Preferences.getInstance().getString(KEY_LOCATIONS, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // A missing name becomes null, but lat and lon are required. A record without them
                // throws JSONException, which ends the loop and keeps only the places read before
                // it.
                list.add(new ItemWeatherLocation(o.optString("name", null), o.getDouble("lat"), o.getDouble("lon")));
            }
        } catch (JSONException e) {
            AppLog.log("getSavedLocations", e);
        }
        return list;
    }

    public static void saveLocations(List<ItemWeatherLocation> locations) {
        JSONArray array = new JSONArray();
        try {
            for (ItemWeatherLocation item : locations) {
                JSONObject o = new JSONObject();
                // A null name leaves out the "name" key, and getSavedLocations later reads it back
                // as null.
                o.put("name", item.getName());
                o.put("lat", item.getLatitude());
                o.put("lon", item.getLongitude());
                array.put(o);
            }
        } catch (JSONException e) {
            // A failure ends the loop, but the places added so far are still written below and
            // replace the whole stored list.
            AppLog.log("saveLocations", e);
        }
        Preferences.getInstance().putString(KEY_LOCATIONS, array.toString());
    }

    /** Stores the item as the current place (index 0). */
    public static void saveLocation(ItemWeatherLocation item) {
        // This is a read-modify-write of the whole list. An empty list gets the item as its only
        // entry, and otherwise index 0 is replaced while the other places stay.
        ArrayList<ItemWeatherLocation> list = getSavedLocations();
        if (list.isEmpty()) {
            list.add(item);
        } else {
            list.set(0, item);
        }
        saveLocations(list);
    }

    public static void saveWidgetData(ItemWeatherWidget data) {
        JSONObject o = new JSONObject();
        try {
            // org.json drops keys whose value is null, and getWidgetData reads a missing string
            // back as null.
            o.put("locationName", data.getLocationName());
            o.put("temperature", data.getTemperature());
            o.put("highTemp", data.getHighTemp());
            o.put("lowTemp", data.getLowTemp());
            o.put("wind", data.getWind());
            o.put("weather", data.getWeather());
            o.put("iconUrl", data.getIconUrl());
            o.put("time", data.getTime());
            o.put("date", data.getDate());
            o.put("latitude", data.getLatitude());
            o.put("longitude", data.getLongitude());
        } catch (JSONException e) {
            AppLog.log("saveWidgetData", e);
        }
        // This replaces any earlier snapshot. If a put failed, the fields written before it are
        // still saved.
        Preferences.getInstance().putString(KEY_WIDGET_DATA, o.toString());
    }

    /** The saved widget data, or null when nothing was saved. */
    public static ItemWeatherWidget getWidgetData() {
        // A null default tells "never saved" apart from a saved snapshot.
        String json = Preferences.getInstance().getString(KEY_WIDGET_DATA, null);
        if (json == null) {
            return null;
        }
        ItemWeatherWidget data = new ItemWeatherWidget();
        try {
            JSONObject o = new JSONObject(json);
            data.setLocationName(o.optString("locationName", null));
            data.setTemperature(o.optString("temperature", null));
            data.setHighTemp(o.optString("highTemp", null));
            data.setLowTemp(o.optString("lowTemp", null));
            data.setWind(o.optString("wind", null));
            data.setWeather(o.optString("weather", null));
            data.setIconUrl(o.optString("iconUrl", null));
            data.setTime(o.optString("time", null));
            data.setDate(o.optString("date", null));
            // A missing coordinate reads as 0.
            data.setLatitude(o.optDouble("latitude", 0));
            data.setLongitude(o.optDouble("longitude", 0));
        } catch (JSONException e) {
            AppLog.log("getWidgetData", e);
            // Malformed stored JSON gives null, the same result as nothing saved.
            return null;
        }
        return data;
    }

    // ---- icons and backgrounds ----

    /** "/icons/rain.gif" -> "rain"; null -> "". */
    public static String getIconName(String iconUrl) {
        if (iconUrl == null) {
            return "";
        }
        // lastIndexOf gives -1 when there is no slash, so +1 keeps the whole string. A name with
        // no dot is returned whole, so "a/rain" gives "rain".
        String name = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /** The background colour of a weather icon name. */
    public static int getBackgroundResId(String iconName) {
        // A null name becomes "" because a switch on a null String throws NullPointerException. ""
        // and any unknown name get bg_default.
        switch (iconName == null ? "" : iconName) {
            case "clear":
                return R.color.bg_clear;
            case "partlycloudy":
                return R.color.bg_partlycloudy;
            case "cloudy":
                return R.color.bg_cloudy;
            case "rain":
                return R.color.bg_rain;
            case "snow":
                return R.color.bg_snow;
            case "tstorms":
                return R.color.bg_tstorms;
            case "fog":
                return R.color.bg_fog;
            default:
                return R.color.bg_default;
        }
    }

    /** Shows the colour resource in the image view; -1 clears it. */
    public static void applyBackgroundColor(ImageView imageView, int resId) {
        // The value -1 is a sentinel for clearing the image, not a resource id.
        if (resId == -1) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageResource(resId);
        }
    }

    /** Shows the drawable "ic_" + icon name when the app has it. */
    public static void loadWeatherIcon(Context context, ImageView imageView, String iconUrl) {
        // For "/icons/rain.gif" this looks up drawable ic_rain. getIdentifier returns 0 when no
        // such drawable exists, and then the view keeps its previous image.
        int id = context.getResources().getIdentifier("ic_" + getIconName(iconUrl), "drawable", context.getPackageName());
        if (id != 0) {
            imageView.setImageResource(id);
        }
    }

    /**
     * The small notification icon for a temperature; throws NumberFormatException when the
     * temperature is not a number.
     */
    public static int getWeatherIconRes(Context context, String temperature) {
        // The parsed value is not used, so any numeric text such as "-3" or " 21.5 " yields
        // ic_temper.
        Double.parseDouble(temperature.trim());
        return R.drawable.ic_temper;
    }

    /** Shows "°C" or "°F". */
    public static void applyUnitStyle(TextView unitView) {
        unitView.setText(UnitSettings.isCelsius ? "°C" : "°F");
    }

    // ---- network and location ----

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so null counts as not
        // connected.
        return info != null && info.isConnected();
    }

    /** True when background data is restricted for the app (Data Saver, API 24+). */
    public static boolean isNetworkRestricted(Context context) {
        // Data Saver began with API 24, so older devices always report no restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider is enough to count location as on.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void requestNetworkSettings(Activity activity, int requestCode) {
        // The settings screen reports back through the activity's onActivityResult with
        // requestCode. The caller must then check the state again.
        activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), requestCode);
    }

    public static void requestLocationSettings(Activity activity, int requestCode) {
        // Like requestNetworkSettings, the caller sees the outcome in onActivityResult under
        // requestCode.
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }

    // ---- fragments ----

    /** Replaces the content of R.id.main_container with the fragment. */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment) {
        // Nothing is put on the back stack, so Back does not bring back the replaced fragment.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }

    /** Adds the fragment over R.id.main_container on the back stack. */
    public static void showFragment(FragmentActivity activity, Fragment fragment, String tag) {
        // The tag names both the fragment and its back stack entry. Back pops the entry and
        // removes the fragment.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    // ---- app and store ----

    /** Counts the app launches. */
    public static void onAppLaunched(Context context) {
        Preferences prefs = Preferences.getInstance();
        // The count starts from 0, so the first launch stores 1.
        prefs.putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
    }

    public static void rateApp(Activity activity) {
        // Opens the store page for this package. Without an app that handles the market scheme,
        // startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void showMoreApps(Activity activity) {
        // Searches the store for a publisher matching the app_name string.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://search?q=pub:" + activity.getString(R.string.app_name))));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // The chooser, titled with the app name, lets the user pick a target app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    // ---- screen ----

    public static int dpToPx(Context context, int dp) {
        // Example: at density 2.0, 8 dp gives 16 px. At density 1.5, 5 dp gives 7.5, which rounds
        // to 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Index 0 holds the width and index 1 the height, both taken from the default display's
        // metrics.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        // This looks up the platform's own dimension. An id of 0, when the platform has none,
        // gives a height of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isTablet(Context context) {
        // Smallest width does not change with rotation, so a device counts the same in portrait
        // and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ---- views ----

    /** Makes the status bar translucent and pads the search bar below it. */
    public static void setupSearchContainer(Activity activity, LinearLayout container) {
        // Below KitKat the window and the padding are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The top padding is set to the status bar height, not added to it, so repeated calls
            // never pad twice.
            container.setPadding(container.getPaddingLeft(), getStatusBarHeight(activity),
                    container.getPaddingRight(), container.getPaddingBottom());
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Spins the view until stopLoadingAnimation. */
    public static void startLoadingAnimation(View view) {
        RotateAnimation rotate = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // One turn per second repeats with no end, and the linear interpolator keeps the speed
        // constant.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }

    public static void stopLoadingAnimation(View view) {
        // Clearing the animation is the only way the infinite rotation stops.
        view.clearAnimation();
    }

    /** An OK / Cancel dialog whose buttons call the listener. */
    public static void showConfirmDialog(Context context, String title, String message, boolean cancelable,
                                         final ConfirmDialogListener listener) {
        // Each button click calls listener directly, so listener must not be null. A dismissal by
        // Back or by a tap outside calls neither method.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative(dialog);
                    }
                })
                .show();
    }

    public static int[] toPositionArray(List<Integer> positions) {
        int[] array = new int[positions.size()];
        for (int i = 0; i < array.length; i++) {
            // Each element is unboxed in list order, and a null element throws
            // NullPointerException.
            array[i] = positions.get(i);
        }
        return array;
    }

    /** A short snackbar on the (coordinator) layout. */
    public static void showMessage(View coordinatorLayout, String message) {
        // Snackbar.make walks up from the view to a CoordinatorLayout or the content frame to
        // attach the message.
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_SHORT).show();
    }

    public static void stopRefreshing(SwipeRefreshLayout layout) {
        // A null layout is accepted, so callers may stop refreshing before the layout exists.
        if (layout != null) {
            layout.setRefreshing(false);
        }
    }
}
