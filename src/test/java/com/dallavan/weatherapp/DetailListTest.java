/*
 * Drives the main screen's two "More" labels through a full open-and-back cycle each. The test
 * starts the server, launches MainActivity and polls until both labels are visible, then calls
 * openAndClose once for the hourly label and once for the daily one. Each pass checks that a click
 * puts a DetailListFragment in main_container with the expected row count and a filled first row,
 * and that back restores LocationStore and raises a new dialog. The passes share ShadowDialog's
 * latest-dialog record, so each one must dismiss its dialog before the next begins.
 */
package com.dallavan.weatherapp;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallavan.weatherapp.forecast.DetailListFragment;
import com.dallavan.weatherapp.forecast.LocationStore;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 3: "More" under the hourly and the daily list opens the full list; back closes it. */
@RunWith(RobolectricTestRunner.class)
public class DetailListTest {

    @Test
    public void moreOpensFullListAndBackClosesItWithAMessage() throws Exception {
        AppHost.startServer();
        AppHost host = new AppHost();
        final MainActivity main = host.launchMain().get();
        final View moreHourly = main.findViewById(R.id.tv_more_hourly);
        final View moreDaily = main.findViewById(R.id.tv_more_daily);
        // Polls until both labels are shown, because the clicks below act on them.
        host.waitFor("more buttons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return moreHourly.getVisibility() == View.VISIBLE && moreDaily.getVisibility() == View.VISIBLE;
            }
        });
        // the hourly list has 24 rows of times, the daily list 7 rows of week days
        openAndClose(host, main, moreHourly, 24, R.id.tv_forecast_time);
        openAndClose(host, main, moreDaily, 7, R.id.tv_daily_day);
    }

    private void openAndClose(AppHost host, MainActivity main, View more, int rows, int textId) {
        // Recorded before the click so that the later assertNotSame proves back raised a fresh
        // dialog. On the daily pass this value is the hourly pass's dismissed dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        more.performClick();
        // Runs the queued fragment transaction so that shown() sees the new fragment.
        host.idle();
        assertTrue(shown(main) instanceof DetailListFragment);
        RecyclerView list = (RecyclerView) shown(main).getView().findViewById(R.id.rv_detail_list);
        assertEquals(rows, list.getAdapter().getItemCount());
        // Rows must be laid out, not only counted by the adapter; otherwise getChildAt(0) below
        // would be null.
        assertTrue(list.getChildCount() > 0);
        assertTrue(((TextView) list.getChildAt(0).findViewById(textId)).getText().length() > 0);

        main.onBackPressed();
        host.idle();
        assertTrue(shown(main) instanceof LocationStore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Either message passes, because back may raise either prompt.
        assertTrue(message, message.equals(main.getString(R.string.remove_ads))
                || message.equals(main.getString(R.string.util_rate_message)));
        // Dismissed so that the next pass starts with no dialog over the screen.
        dialog.dismiss();
    }

    private static android.support.v4.app.Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }
}
