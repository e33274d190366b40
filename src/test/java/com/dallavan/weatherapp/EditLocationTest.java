/*
 * Tests the place editor against the main screen it is opened from. The fields host, main and
 * request are shared with the helpers: openEditor stores the last for-result request so that the
 * editor's result can later be handed back to main. One long test seeds Paris and Tokyo, then uses
 * three editor sessions. The first searches and adds London, gets no-result toasts from three
 * search triggers, tries a duplicate, and checks the clear and back behaviour. The second picks a
 * row and moves the main screen's current index. The third selects all and deletes. Every change
 * is checked in the editor's list, the main screen's tabs and the saved locations.
 */
package com.dallavan.weatherapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.weatherapp.activities.WEditLocationActivity;
import com.dallavan.weatherapp.forecast.LocationStore;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.weatherteam.rainforecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the place editor, opened from the drawer's location item. */
@RunWith(RobolectricTestRunner.class)
public class EditLocationTest {

    private AppHost host;
    private MainActivity main;
    /**
     * The latest request from openEditor; receiveResult needs its intent to route the editor's
     * result to main.
     */
    private ShadowActivity.IntentForResult request;

    @Test
    public void editorSearchesAddsSelectsDeletesAndOpensPlaces() throws Exception {
        // Saved before the launch, so the main screen starts with exactly these two tabs.
        WeatherUtils.saveLocations(Arrays.asList(new ItemWeatherLocation("Paris", 48.8566, 2.3522),
                new ItemWeatherLocation("Tokyo", 35.6762, 139.6503)));
        AppHost.startServer();
        host = new AppHost();
        main = host.launchMain().get();
        host.waitFor("tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs().equals(Arrays.asList("Paris", "Tokyo"));
            }
        });
        // Kept across editor sessions; its current index is checked after the second session.
        LocationStore store = (LocationStore) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        WEditLocationActivity edit = openEditor();
        RecyclerView places = (RecyclerView) edit.findViewById(R.id.rv_locations);
        RecyclerView results = (RecyclerView) edit.findViewById(R.id.rv_searches);
        EditText input = (EditText) edit.findViewById(R.id.ed_input_search);
        assertEquals("Tokyo", text(places, 1, R.id.tv_location_name));

        final View spinner = edit.findViewById(R.id.iv_del_location);
        long typed = System.currentTimeMillis();
        input.setText("Lon");
        host.waitFor("search", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner.getVisibility() == View.VISIBLE || results.getChildCount() > 0;
            }
        });
        assertTrue(System.currentTimeMillis() - typed >= 800); // the search waits 800 ms after typing
        waitForRows(results);
        assertEquals("London", text(results, 0, R.id.tv_search_result_name));
        // Adding London appends it at the end, after Paris and Tokyo, in the editor list, the tabs
        // and storage alike.
        results.getChildAt(0).performClick();
        host.idle();
        assertEquals(3, places.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Paris", "Tokyo", "London"), tabs());
        assertEquals(3, WeatherUtils.getSavedLocations().size());

        String none = edit.getString(R.string.no_item_found);
        input.setText("Xyz");
        // Typing, the keyboard's search action and the search icon each run a search, and each
        // failed search must add exactly one toast.
        waitForToast(1, none);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast(2, none);
        edit.findViewById(R.id.iv_action_search).performClick();
        waitForToast(3, none);
        input.setText("Tok"); // the list is empty since "Xyz": these rows are new results
        waitForRows(results);
        results.getChildAt(0).performClick();
        // Tokyo is already saved, so picking it adds nothing and a toast names it instead.
        waitForToast(4, "Location : Tokyo is already in your list");

        edit.findViewById(R.id.iv_clear_search).performClick();
        // Clearing empties the input, shows the saved places and hides the results.
        assertTrue(input.length() == 0 && places.getVisibility() == View.VISIBLE && results.getVisibility() == View.GONE);
        input.setText("Ber");
        edit.onBackPressed(); // back leaves the search, then the selection, then the screen
        assertEquals(View.GONE, results.getVisibility());
        // A long press on row 1 starts selection mode and checks that row.
        longPress(places, 1);
        assertTrue(checked(places, 1));
        edit.onBackPressed();
        host.idle();
        // The second back clears the selection and keeps the screen open; only the third back
        // finishes it.
        assertFalse(edit.isFinishing() || checked(places, 1));
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        edit = openEditor();
        ((RecyclerView) edit.findViewById(R.id.rv_locations)).getChildAt(2).performClick();
        // Clicking row 2 (London) returns RESULT_OK with that position as EXTRA_LOCATION_POS.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(2, result.getIntExtra("EXTRA_LOCATION_POS", -1));
        // The result is handed to main explicitly, with the intent of the recorded request.
        // LocationStore then moves to index 2.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        host.idle();
        assertEquals(2, store.getCurrentIndex());

        edit = openEditor();
        places = (RecyclerView) edit.findViewById(R.id.rv_locations);
        View delete = edit.findViewById(R.id.iv_del_location);
        // A long press shows the delete icon; the select-all item then checks rows 1 and 2.
        longPress(places, 1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        edit.findViewById(R.id.iv_all_selected).performClick();
        host.idle();
        assertTrue(checked(places, 1) && checked(places, 2));
        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Only Paris remains, so deleting removed both Tokyo and London.
        assertEquals(1, places.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Paris"), tabs());
        assertEquals(1, WeatherUtils.getSavedLocations().size());
        TextView snackbar = (TextView) edit.findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar text is alert_deleted, a space, and the number of places removed, here 2.
        assertEquals(edit.getString(R.string.alert_deleted) + " 2", snackbar.getText().toString());
    }

    /** Opens the editor from the drawer, its intent parcelled as Android delivers it. */
    private WEditLocationActivity openEditor() {
        main.findViewById(R.id.nav_location).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        // The drawer item must start the editor for a result with request code 258.
        assertEquals(258, request.requestCode);
        // The intent is written to a Parcel and read back through Intent.CREATOR, so the editor
        // gets a new Intent built from parcelled data, as a delivered one would be. The parcel is
        // recycled once the activity is built.
        Parcel parcel = Parcel.obtain();
        request.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WEditLocationActivity edit = Robolectric.buildActivity(WEditLocationActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        parcel.recycle();
        host.idle();
        return edit;
    }

    /**
     * Reads the tab titles in order; a tab with null text becomes "null" through String.valueOf.
     */
    private List<String> tabs() {
        TabLayout tabLayout = (TabLayout) main.findViewById(R.id.tab_layout_locations);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            names.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return names;
    }

    /**
     * Waits until the list is visible and has at least one laid-out row, so getChildAt(0) is not
     * null afterwards.
     */
    private void waitForRows(final RecyclerView list) throws Exception {
        host.waitFor("search results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
            }
        });
    }

    /**
     * The wait accepts at least count toasts, but the assertEquals then requires exactly count, so
     * an extra toast fails the test instead of passing.
     */
    private void waitForToast(final int count, String text) throws Exception {
        host.waitFor(count + " toasts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() >= count;
            }
        });
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void longPress(RecyclerView list, int row) {
        // Idling lets the selection changes show before the caller checks them.
        list.getChildAt(row).performLongClick();
        host.idle();
    }

    private static boolean checked(RecyclerView list, int row) {
        // A row counts as selected when its check icon is visible.
        return list.getChildAt(row).findViewById(R.id.iv_location_check).getVisibility() == View.VISIBLE;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
