/*
 * Stand-in for an outside rate-prompt library: it hands every call on to
 * com.github.hotchemi:android-rate (hotchemi.android.rate.AppRate).
 */
package app.dialog.prompt;

import android.app.Activity;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

/**
 * Rate prompt shown when due: configured by days since install, launch count and reminder
 * interval; start() counts the launch, showIfReady shows the prompt when those conditions hold.
 */
public class PermissionHelper {

    private final AppRate appRate;

    private PermissionHelper(AppRate appRate) {
        this.appRate = appRate;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(AppRate.with(activity));
    }

    public PermissionHelper setInitialDelay(int days) {
        appRate.setInstallDays(days);
        return this;
    }

    public PermissionHelper setMinLaunches(int launches) {
        appRate.setLaunchTimes(launches);
        return this;
    }

    public PermissionHelper setRepeatInterval(int days) {
        appRate.setRemindInterval(days);
        return this;
    }

    public PermissionHelper setShowLater(boolean showLater) {
        appRate.setShowLaterButton(showLater);
        return this;
    }

    public PermissionHelper setListener(final DismissListener listener) {
        appRate.setOnClickButtonListener(new OnClickButtonListener() {
            @Override
            public void onClickButton(int which) {
                listener.onDismiss(which);
            }
        });
        return this;
    }

    /**
     * Records this launch (and the install date on the first one).
     */
    public void start() {
        appRate.monitor();
    }

    /**
     * Shows the prompt if it is due; returns whether it was shown.
     */
    public static boolean showIfReady(Activity activity) {
        return AppRate.showRateDialogIfMeetsConditions(activity);
    }
}
