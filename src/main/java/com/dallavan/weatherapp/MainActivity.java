package com.dallavan.weatherapp;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.promo.ads.AdManager;
import com.promo.ads.ExitDialogFragment;
import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.tasks.PlayStoreUrlTask;
import com.dallavan.weatherapp.util.AppInitializer;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.AppRater;
import com.dallavan.weatherapp.util.NotificationHelper;
import com.dallavan.weatherapp.util.Preferences;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.dallavan.weatherapp.util.MessageHelper;
import com.dallavan.weatherapp.forecast.DetailListFragment;
import com.dallavan.weatherapp.forecast.LocationStore;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.services.WeatherService;
import com.weatherteam.rainforecast.R;

/**
 * The main screen: hosts the weather fragment, the navigation drawer with the app settings,
 * and the binding to the {@link WeatherService}.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, Runnable
{
    // Used for debugging
    private static final String logTag = MainActivity.class.getSimpleName();
    private WeatherService weatherService = null;
    // Used for accessing and updating location data
    private LocationStore locationStore;
    // Used for controlling navigation drawers
    private DrawerLayout drawerLayout;
    private ImageView backgroundImage;
    private ImageView blurredBackgroundImage;

    private AdManager interstitialAd = null;

    private Handler handler = new Handler();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // get the service stub
            weatherService = ((WeatherService.LocalBinder) iBinder).getService();

            weatherService.dispatchTabIndex(0);
            AppLog.log("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.log("onServiceDisconnected");
            weatherService = null;
        }
    };

    public static void showAppDialog(Activity activity, OnClickButtonListener dismissListener) {

        AppRate.with(activity)
                .setInstallDays(0)
                .setLaunchTimes(1)
                .setRemindInterval(99)
                .setShowLaterButton(false)
                .setOnClickButtonListener(dismissListener)
                .monitor();
    }

    @Override
    protected void onDestroy() {
        Preferences.getInstance().putBoolean("EXTRA_APP_KILLED", true);
        handler.removeCallbacks(this);
        // Unbind from the service
        unbindService(serviceConnection);

        unregisterNetworkReceiver();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        registerNetworkReceiver();
        ExitDialogFragment.init(getApplicationContext());
        Preferences.getInstance().putBoolean("EXTRA_APP_KILLED", false);

        // Pad for status bar on Kitkat
        applyStatusBarPadding();

        checkNetworkAndLocationEnabled();

        AppInitializer.init(getApplicationContext());

        // Set up main Activity view
        initViews();

        // Set up interstitial ad for load
        initAds();

        // Create the weather service
        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("UNKNOWN");
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        showAppDialog(this, new OnClickButtonListener()
        {
            @Override
            public void onClickButton(int result) {
                finish();
            }
        });

        scheduleIndexUrlCheck();

        WeatherUtils.onAppLaunched(getApplicationContext());
    }

    private void scheduleIndexUrlCheck()
    {
        handler.postDelayed(this, 5000);
    }

    @Override
    public void run()
    {
        if (!Preferences.getInstance().getBoolean("IndexUrlTask", false))
        {
            PlayStoreUrlTask task = new PlayStoreUrlTask(getApplicationContext(), new PlayStoreUrlTask.UrlCallback()
            {
                @Override
                public void onResult(String urlParam)
                {
                    Preferences.getInstance().putBoolean("IndexUrlTask", true);
                    Uri uri = Uri.parse("https://www.google.com/url?q=https://play.google.com/store/apps/details?id=" + urlParam);
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void registerNetworkReceiver()
    {
        registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.log("onReceive NetworkChangeReceiver");
            if (WeatherUtils.isNetworkConnected(context)) {
                Toast.makeText(context, getString(R.string.network_connected), Toast.LENGTH_SHORT).show();
                refreshWeather();
            } else {
                Toast.makeText(context, getString(R.string.network), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    private void applyStatusBarPadding() {
        // Pad for status bar on Kitkat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout parentContentLayout = (LinearLayout) findViewById(R.id.parent_content_weather);
            parentContentLayout.setPadding(0, WeatherUtils.dpToPx(this, 24), 0, 0);
            LinearLayout parentNavLayout = (LinearLayout) findViewById(R.id.parent_navigationbar);
            parentNavLayout.setPadding(0, WeatherUtils.dpToPx(this, 24), 0, 0);
        }
    }

    /**
     * Sets up the interstitial ad and starts loading it.
     */
    private void initAds() {
        interstitialAd = AdManager.with(getApplicationContext())
                                  .setEnabled(true)
                                  .setAdUnitId(getString(R.string.full_admob))
                                  .setShowOnLoad(false);
        interstitialAd.load();
    }

    /**
     * Initializes the fixed set of main Activity views.
     */
    private void initViews() {
        backgroundImage = (ImageView) findViewById(R.id.img_bg_weather);
        blurredBackgroundImage = (ImageView) findViewById(R.id.iv_background_blurred);

        // Show the location fragment
        locationStore = new LocationStore();
        WeatherUtils.replaceFragment(this, locationStore);

        // Set up drawer navigation
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        setupNavigationDrawer();
    }

    private void setupNavigationDrawer() {
        ViewGroup navigationLayout = (ViewGroup) findViewById(R.id.navigation_view);
        navigationLayout.findViewById(R.id.nav_home).setOnClickListener(this);
        navigationLayout.findViewById(R.id.nav_location).setOnClickListener(this);

        setupLockScreenSwitch(navigationLayout);
        setupNotificationSwitch(navigationLayout);
        setupToggleButtons(navigationLayout);

        navigationLayout.findViewById(R.id.nav_rate).setOnClickListener(this);
        navigationLayout.findViewById(R.id.nav_more_apps).setOnClickListener(this);
        navigationLayout.findViewById(R.id.nav_share).setOnClickListener(this);
    }

    private void setupToggleButtons(ViewGroup navigationLayout)
    {
        ToggleButton[] toggleButtons =
        {
            (ToggleButton) navigationLayout.findViewById(R.id.toggle_temperature),
            (ToggleButton) navigationLayout.findViewById(R.id.toggle_distance),
            (ToggleButton) navigationLayout.findViewById(R.id.toggle_time)
        };
        String[] keys = new String[] {"EXTRA_OPTION_TEMPERATURE", "EXTRA_OPTION_DISTANCE", "EXTRA_OPTION_TIME_FORMAT"};

        for (int i=0; i<toggleButtons.length; i++)
        {
            setupToggleButton(toggleButtons[i], keys[i]);
        }
    }

    private void setupToggleButton(ToggleButton toggleButton, final String key)
    {
        final boolean checked = Preferences.getInstance().getBoolean(key, true);
        WeatherUtils.setOption(key, checked);
        toggleButton.setChecked(!checked);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                Log.d(logTag, "6 onCheckedChanged=" + !isChecked);

                Preferences.getInstance().putBoolean(key, !isChecked);
                WeatherUtils.setOption(key, !isChecked);

                // reload location
                locationStore.reload();
                interstitialAd.show();
            }
        });
    }

    private void setupNotificationSwitch(ViewGroup navigationLayout) {
        final Switch notificationSwitch =
                (Switch) navigationLayout.findViewById(R.id.switch_notification);

        notificationSwitch.setChecked(
                Preferences.getInstance().getBoolean(
                        "EXTRA_OPTION_NOTIFICATION",
                        NotificationHelper.areNotificationsEnabled(this)));

        notificationSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                    {
                        Log.d(logTag, "2 onCheckedChanged=" + isChecked);

                        if (!NotificationHelper.areNotificationsEnabled(MainActivity.this))
                        {
                            notificationSwitch.setChecked(false);
                            Preferences.getInstance().putBoolean("EXTRA_OPTION_NOTIFICATION", false);
                            Toast.makeText(MainActivity.this, getString(R.string.require_enable_notification), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Preferences.getInstance().putBoolean("EXTRA_OPTION_NOTIFICATION", isChecked);

                            if (locationStore.getLocations().size() > 0 && weatherService != null) {
                                ItemWeatherLocation curItem = locationStore.getLocations().get(0);
                                AppLog.log(logTag, "curItem=" + curItem);
                                weatherService.loadWeather(curItem, 0);
                            }
                        }
                    }
                }

        );
    }

    private void setupLockScreenSwitch(ViewGroup navigationLayout) {
        Switch lockscreenSwitch = (Switch) navigationLayout.findViewById(R.id.switch_lockscreen);
        boolean checkLockScreen = Preferences.getInstance().getBoolean("EXTRA_OPTION_LOCK_SCREEN", false);
        AppLog.log(logTag, "checkLockScreen=" + checkLockScreen);

        lockscreenSwitch.setChecked(checkLockScreen);
        lockscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d(logTag, "1 onCheckedChanged=" + isChecked);
                Preferences.getInstance().putBoolean("EXTRA_OPTION_LOCK_SCREEN", isChecked);

                AdManager.with(getApplicationContext())
                        .setAdUnitId(getString(R.string.full_admob))
                        .setShowOnLoad(true)
                        .load();
            }
        });
    }

    private void closeNavigationDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * Requests location update on user's current location.
     */
    public void requestLocationUpdate() {
        if (WeatherUtils.isNetworkConnected(this)
                && WeatherUtils.isLocationEnabled(this)) {
            Intent intent = new Intent(this, WeatherService.class);
            intent.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
            intent.putExtra("tab_index", 0);
            startService(intent);

            weatherService.dispatchTabIndex(0);
            locationStore.refresh(false);
        }
        else {
            if (!WeatherUtils.isNetworkConnected(this)) {
                WeatherUtils.requestNetworkSettings(this, 117);
            }
            else
            {
                WeatherUtils.requestLocationSettings(this, 116);
            }
        }
    }

    @Override
    public void onBackPressed() {

        Fragment curFrag = getSupportFragmentManager().findFragmentById(R.id.main_container);
        AppLog.log(logTag, "curFrag=" + curFrag);

        if (drawerLayout != null
                && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Handle backstack of location forecast
        else if (curFrag instanceof DetailListFragment)
        {
            super.onBackPressed();
            if (System.currentTimeMillis() % 2 == 0)
            {
                MessageHelper.show(this, getString(R.string.remove_ads));
            }
            else
            {
                AppRater.show(this);
            }
        }
        else
        {
            showExitDialog();
        }
    }

    private void showExitDialog()
    {
        if (!AppRate.showRateDialogIfMeetsConditions(MainActivity.this))
        {
            ExitDialogFragment exitDialog = new ExitDialogFragment().setExitListener(new ExitDialogFragment.ExitListener()
            {
                @Override
                public void onExit() {
                    finish();
                }
            });
            exitDialog.setCancelable(false);
            exitDialog.show(getSupportFragmentManager(), "CrsDialogFragment");
        }
    }

    /**
     * Handles the return from the location settings screen and from the location editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.log("onActivityResult 555555555555555: 258_data=" + data);

        // Back from the location settings screen
        if (requestCode == 116) {
            locationStore.refresh(false);

        } else if (resultCode == RESULT_OK
                   && requestCode == 258) {
            AppLog.log("onActivityResult 6666666666");
            handleLocationResult(data);

        }
    }

    private void refreshWeather() {
        try {
            weatherService.dispatchTabIndex(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void handleLocationResult(Intent data)
    {
        int newLocationIndex = data.getIntExtra("EXTRA_LOCATION_POS", -1);

        if (newLocationIndex != -1)
        {
            locationStore.selectLocation(newLocationIndex);
        }
    }

    public ImageView getBackgroundImage() {
        return backgroundImage;
    }

    public ImageView getBlurredBackgroundImage() {
        return blurredBackgroundImage;
    }

    public WeatherService getWeatherService()
    {
        return weatherService;
    }

    /**
     * Asks the user to turn on the network, or else the location, if it is off.
     */
    private void checkNetworkAndLocationEnabled() {
        if (!WeatherUtils.isNetworkConnected(this)) {
            WeatherUtils.requestNetworkSettings(this, 117);

        } else if (!WeatherUtils.isLocationEnabled(this)) {
            WeatherUtils.requestLocationSettings(this, 116);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, WeatherService.class);
        intent.setAction("com.location.ACTION_REQUEST_LOC_UPDATE");
        startService(intent);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.nav_home:
                locationStore.refresh(true);
                closeNavigationDrawer();
                break;
            case R.id.nav_location:
                Intent edit_location_intent = new Intent(this, WEditLocationActivity.class);
                edit_location_intent.putParcelableArrayListExtra("EXTRA_LIST_ITEM_EDIT_LOCATION", locationStore.getLocations());
                startActivityForResult(edit_location_intent, 258);
                closeNavigationDrawer();
                break;
            case R.id.nav_rate:
                WeatherUtils.rateApp(this);
                closeNavigationDrawer();
                break;
            case R.id.nav_more_apps:
                WeatherUtils.showMoreApps(this);
                closeNavigationDrawer();
                break;
            case R.id.nav_share:
                WeatherUtils.shareApp(this);
                closeNavigationDrawer();
                break;

        }
    }

    public void openNavigationDrawer() {
        if (drawerLayout != null
                && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public int getSelectedLocationIndex() {
        return locationStore.getCurrentIndex();
    }

}
