/*
 * Lets the user manage a list of weather locations: it shows the caller's locations, searches for
 * new ones as the user types, and deletes selected ones after a confirmation. Typed text is
 * debounced by a Timer and passed to LocationSearchTask on a thread pool. Results arrive in
 * onSearchResultsLoaded and fill a second RecyclerView, which replaces the saved-location list
 * while it is visible. The delete button doubles as a loading spinner, with its tag recording
 * which role it has. A flag shared with the search list's layout manager turns the spinner off
 * once results are laid out. Additions and deletions are reported to a listener from
 * AppDataManager, and an edited location goes back to the caller as an activity result.
 */
package com.dallavan.weatherapp.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.helper.AdManager;
import com.ads.helper.BannerAdManager;
import com.dallavan.weatherapp.adapters.LocationListAdapter;
import com.dallavan.weatherapp.adapters.SearchResultAdapter;
import com.dallavan.weatherapp.callbacks.AppDataManager;
import com.dallavan.weatherapp.callbacks.WeatherLocationListener;
import com.dallavan.weatherapp.tasks.LocationSearchTask;
import com.dallavan.weatherapp.util.AppLog;
import com.dallavan.weatherapp.util.WeatherUtils;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.weatherteam.rainforecast.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WEditLocationActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener, LocationListAdapter.LocationItemListener,
    SearchResultAdapter.SearchResultListener, LocationSearchTask.LocationSearchListener {

    private static final String TAG = WEditLocationActivity.class.getSimpleName();

    /**
     * Quiet time after the last keystroke before a search runs; typing again within 800 ms
     * restarts the wait.
     */
    private static final long SEARCH_DELAY_MS = 800;
    /**
     * Tag values stored on the delete button: MODE_DELETE means a click opens the delete
     * confirmation, and MODE_RELOAD means it shows the search spinner and clicks are ignored.
     */
    private static final int MODE_DELETE = 0x04;
    private static final int MODE_RELOAD = 0x05;
    private RecyclerView recyclerLocations, recyclerSearches;
    private LocationListAdapter locationAdapter;
    private SearchResultAdapter searchAdapter;
    private EditText searchInput;
    private ImageView clearSearchButton, deleteButton, selectAllButton, backButton, searchButton;
    /**
     * Locations shown in the main list; readIntentExtras replaces it with the caller's list, and
     * it is shared with locationAdapter, so changes here need a notify call on the adapter.
     */
    private ArrayList<ItemWeatherLocation> locations = new ArrayList<>();
    /**
     * Backing list of searchAdapter; it is cleared and refilled in place so the adapter keeps the
     * same reference.
     */
    private ArrayList<ItemWeatherLocation> searchResults = new ArrayList<>();
    /**
     * Latest text of the search box, kept current by the TextWatcher callbacks and read by
     * performSearch and updateClearButton.
     */
    private String searchText = "";
    private WeatherLocationListener locationListener = null;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Debounce timer; it is replaced on every text change because a cancelled Timer cannot
     * schedule again.
     */
    private Timer searchTimer = new Timer();
    private LocationSearchTask searchTask = null;
    /**
     * Set when new search results have been handed to the adapter; the search list's layout
     * manager clears it and hides the spinner on its next layout pass.
     */
    private boolean needsListReset = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The steps run in a set order: the listener is fetched before any location can be added,
        // the intent extras are read before setupViews so the adapter is built on the caller's
        // list, and the views exist before anything touches them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_w_edit_location);

        LinearLayout searchContainer = (LinearLayout) findViewById(R.id.parent_container_search);
        WeatherUtils.setupSearchContainer(this, searchContainer);

        // config app keyboard
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // get location container callback
        locationListener = AppDataManager.getInstance().getLocationListener();

        // read intents
        readIntentExtras();

        // init views
        setupViews();

        // setupAds
        setupAds();

    }

    /**
     * Loads a banner into the admob_banner container, and on some launches also a full-screen ad
     * that shows as soon as it has loaded.
     */
    private void setupAds() {
        ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.admob_banner);
        // show AD banner
        BannerAdManager.create(getApplicationContext(), bannerContainer)
            .setAdUnitId(getString(R.string.smart_banner_ad_id))
            .setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER)
            .load();

        // The parity of the current time in milliseconds decides, so the full-screen ad is
        // requested on roughly half of the launches.
        if (System.currentTimeMillis() % 2 == 0) {
            //show full ads
            AdManager.with(getApplicationContext())
                .setEnabled(true)
                .setAdUnitId(getString(R.string.full_admob))
                .setShowWhenLoaded(true)
                .load();
        }
    }

    /**
     * Takes the location list the caller put under EXTRA_LIST_ITEM_EDIT_LOCATION; without an
     * intent, the empty list from the field declaration stays.
     */
    private void readIntentExtras() {
        if (getIntent() != null) {
            locations = getIntent().getParcelableArrayListExtra("EXTRA_LIST_ITEM_EDIT_LOCATION");
        }
    }

    /**
     * Wires both lists, the search box and the buttons to this activity as listener, then sets the
     * starting state: edit buttons hidden, clear button matching the text, and saved locations
     * showing.
     */
    private void setupViews() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        // init selected locations
        recyclerLocations = (RecyclerView) findViewById(R.id.rv_locations);
        recyclerLocations.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        locationAdapter = new LocationListAdapter(this, locations).setListener(this);
        recyclerLocations.setAdapter(locationAdapter);

        // init search results
        recyclerSearches = (RecyclerView) findViewById(R.id.rv_searches);
        // This layout manager subclass hooks the end of each layout pass. When needsListReset is
        // set, the latest results have just been placed, so the spinner is stopped and the flag
        // cleared. Later passes, such as scrolling, then leave the delete button alone.
        recyclerSearches.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false){
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                AppLog.debug(TAG, "onLayoutChildren done=" + needsListReset);
                if(needsListReset) {
                    hideLoadingState();

                    needsListReset = false;
                }
            }
        });
        searchAdapter = new SearchResultAdapter(this, searchResults).setListener(this);
        recyclerSearches.setAdapter(searchAdapter);

        // init search input
        searchInput = (EditText) findViewById(R.id.ed_input_search);
        searchInput.addTextChangedListener(this);
        searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch();
                    handled = true;

                    WeatherUtils.hideKeyboard(WEditLocationActivity.this, searchInput);
                }

                return handled;
            }
        });

        // init clear search button
        clearSearchButton = (ImageView) findViewById(R.id.iv_clear_search);
        clearSearchButton.setOnClickListener(this);

        // init delete location button
        deleteButton = (ImageView) findViewById(R.id.iv_del_location);
        // Starts in delete mode; showLoadingState and hideLoadingState switch this tag back and
        // forth.
        deleteButton.setTag(MODE_DELETE);
        deleteButton.setOnClickListener(this);

        // init select all button
        selectAllButton = (ImageView) findViewById(R.id.iv_all_selected);
        selectAllButton.setOnClickListener(this);

        // hide delete and select all buttons
        setEditButtonsVisible(false);

        backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        searchButton = (ImageView) findViewById(R.id.iv_action_search);
        searchButton.setOnClickListener(this);

        //init current clear search button state
        updateClearButton();

        showSearchResults(false);
    }

    /**
     * The two lists share the same space, and exactly one of them is visible at a time.
     */
    private void showSearchResults(boolean isShow) {
        if (isShow) {
            recyclerSearches.setVisibility(View.VISIBLE);
            recyclerLocations.setVisibility(View.GONE);
        } else {
            recyclerSearches.setVisibility(View.GONE);
            recyclerLocations.setVisibility(View.VISIBLE);
        }
    }

    private void submitSearch() {
        performSearch();
    }

    /**
     * Empty text starts neither a search nor the spinner. Otherwise the spinner starts before the
     * task, and the task reports back through onSearchResultsLoaded. Each call cancels the task
     * before it, so only the newest search reports back.
     */
    private void performSearch() {
        AppLog.debug(TAG, "performSearch22=" + searchText);
        if (!searchText.isEmpty()) {
            showLoadingState();
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            searchTask = new LocationSearchTask(WEditLocationActivity.this).setListener(this);
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchText);
        }
    }

    /**
     * Turns the delete button into a spinner: new icon, MODE_RELOAD tag and not clickable. The
     * select-all button is hidden so the spinner stands alone.
     */
    private void showLoadingState() {
        deleteButton.setImageResource(R.drawable.ic_reload_searching);
        deleteButton.setTag(MODE_RELOAD);
        deleteButton.setVisibility(View.VISIBLE);

        // lock button delete
        deleteButton.setClickable(false);

        // hide button select all
        selectAllButton.setVisibility(View.GONE);

        // animate button
        WeatherUtils.startLoadingAnimation(deleteButton);
    }

    /**
     * Undoes showLoadingState and leaves the button hidden and in delete mode; the select-all
     * button is not shown again here.
     */
    private void hideLoadingState() {
        // reset animation
        WeatherUtils.stopLoadingAnimation(deleteButton);

        // hide button
        deleteButton.setVisibility(View.GONE);

        deleteButton.setImageResource(R.drawable.ic_delete);
        deleteButton.setClickable(true);
        deleteButton.setTag(MODE_DELETE);

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Runs on every edit, deletions included, so the search list appears as soon as the text
        // changes; afterTextChanged hides it again if the box ends up empty.
        showSearchResults(true);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        searchText = charSequence.toString();
    }

    /**
     * Say the user types P, a and r quickly. Each keystroke cancels the timer holding the task
     * before it, so only the task from r runs, 800 ms after it, with searchText then equal to Par.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // run search after user stop typing delay onTextChanges
        searchTimer.cancel();
        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so it only hands off to
                // runDelayedSearch.
                runDelayedSearch();
            }
        }, SEARCH_DELAY_MS);

        // update search text state
        searchText = editable.toString();

        // hide search results when input is empty
        if (searchText.isEmpty()) {
            showSearchResults(false);
        }

        // update clear button
        updateClearButton();
    }

    /**
     * Moves the search onto the UI thread, where showLoadingState may change the views.
     */
    private void runDelayedSearch() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submitSearch();
            }
        });
    }

    private void updateClearButton() {
        // show/hide search clear button
        clearSearchButton.setVisibility(searchText.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSearchResultsLoaded(ArrayList<ItemWeatherLocation> result) {
        AppLog.debug(TAG, "onLoadSuggestLocationDone=" + result.size());
        // An empty result still shows the search list after the toast, and it is then empty, so no
        // stale rows remain.
        if (result.size() <= 0) {
            //show toast message no item found
            Toast.makeText(getApplicationContext(), getString(R.string.no_item_found), Toast.LENGTH_SHORT).show();
        }

        // show search result
        showSearchResults(true);

        // update data
        searchResults.clear();
        searchResults.addAll(result);
        searchAdapter.notifyDataSetChanged();

        // Hiding the spinner is left to the layout manager's next onLayoutChildren, so it stops
        // after the new rows are placed rather than when the data arrives.
        needsListReset = true;

        AppLog.debug(TAG, "start notifyDataSetChanged");
    }

    @Override
    public void addLocation(ItemWeatherLocation selected) {
        // The duplicate check relies on contains, and so on the equals of ItemWeatherLocation; a
        // duplicate only shows a toast and changes nothing.
        if (locations.contains(selected)) {
            //show toast location is already exists
            Toast.makeText(this, getString(R.string.action_location) + " : " +
                selected.getName() + " " + getString(R.string.is_already_exists), Toast.LENGTH_SHORT)
                .show();
        } else {
            // show/hide delete button
            if (locationAdapter != null) {
                // The edit buttons come back only when some saved locations are still selected.
                if (locationAdapter.hasSelectedItems()) {
                    setEditButtonsVisible(true);
                }
            }

            // hide search result
            showSearchResults(false);

            // update current locations
            locations.add(selected);
            locationAdapter.notifyDataSetChanged();

            if (locationListener != null) {
                // The listener from AppDataManager learns of the new location after the local list
                // already holds it.
                locationListener.onLocationClicked(selected);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.iv_all_selected:
                toggleSelectAll();
                break;
            case R.id.iv_del_location:
                // ignore clicks while searching
                if((int)deleteButton.getTag() == MODE_DELETE) {
                    confirmDelete();
                }

                break;
            case R.id.iv_action_search:
                submitSearch();
                WeatherUtils.hideKeyboard(this, searchInput);
                break;
            case R.id.iv_clear_search:
                clearSearch();
                break;
        }
    }

    private void toggleSelectAll() {
        // toggle select all locations
        boolean selected = true;
        // If every location is already selected the toggle clears them all, otherwise it selects
        // them all; the edit buttons follow the new state.
        if (locationAdapter.isAllSelected()) {
            selected = false;
        }
        locationAdapter.setAllSelected(selected);

        // show/hide delete button
        setEditButtonsVisible(selected);
    }

    private void confirmDelete() {
        String msgDeleteLabel = buildSelectedNames();
        String msgMainLabel = getResources().getString(R.string.message_confirm_deleting_location) + " "
            + msgDeleteLabel;
        //show confirm dialog
        WeatherUtils.showConfirmDialog(this,
            getString(R.string.title_confirm_deleting_location),
            msgMainLabel,
            false,
            new WeatherUtils.ConfirmDialogListener() {
                @Override
                public void onPositive(DialogInterface dialogInterface) {
                    // Deletion happens only on the positive button; the negative button does
                    // nothing.
                    deleteSelected();
                }

                @Override
                public void onNegative(DialogInterface dialogInterface) {
                }
            });
    }

    private void deleteSelected() {
        ArrayList<Integer> positions = new ArrayList<>();
        // Walks from the end so that removing an item does not shift the indices still to be
        // visited. With four locations and indices 1 and 3 selected, index 3 is removed first,
        // then index 1. The positions list ends as [3, 1]: pre-deletion indices in descending
        // order.
        for (int i = locations.size() - 1; i >= 0; i--) {
            ItemWeatherLocation currentLocation = locations.get(i);
            boolean isSelected = currentLocation.isSelected();
            AppLog.debug(TAG, i + "==" + isSelected);

            if (isSelected) {
                //remove location
                locations.remove(i);

                //add pos
                positions.add(i);
            }
        }

        // update UI
        locationAdapter.notifyDataSetChanged();

        if (locationListener != null) {
            // The listener receives the removed positions, converted by
            // WeatherUtils.toPositionArray, in the same descending order.
            locationListener.onSelectionChanged(WeatherUtils.toPositionArray(positions));
        }

        // show/hide delete button
        setEditButtonsVisible(false);

        // show message
        WeatherUtils.showMessage(coordinatorLayout, getString(R.string.alert_deleted) + " " + positions.size());
    }

    /**
     * Lists the selected names, each preceded by a newline and its zero-based index. With A, B and
     * C, and A and C selected, the result is a newline, 0. A, then a newline, 2. C. Returns an
     * empty string when nothing is selected.
     */
    private String buildSelectedNames() {
        String result = "";
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).isSelected()) {
                //append to result
                result += "\n";
                result += i + ". " + locations.get(i).getName();
            }
        }
        return result;
    }

    private void clearSearch() {
        searchText = "";
        // Setting the text fires the TextWatcher. It hides the search list and schedules a search,
        // which performSearch skips because the text is empty.
        searchInput.setText(searchText);

        // hide search result
        showSearchResults(false);

        // show/hide delete button
        if (locationAdapter != null) {
            if (locationAdapter.hasSelectedItems()) {
                setEditButtonsVisible(true);
            }
        }
    }

    @Override
    public void returnEditedLocation(ItemWeatherLocation location, int pos) {
        // return edited location to caller
        Intent returnIntent = new Intent();
        // The caller reads the location and its position from these two extras, and the activity
        // closes right after setting the result.
        returnIntent.putExtra("EXTRA_ITEM_WEATHER_LOCATION_EDITED", location);
        returnIntent.putExtra("EXTRA_LOCATION_POS", pos);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The edit buttons show while any location is selected, so that select all and delete can
     * follow a partial selection.
     */
    @Override
    public void onSelectionChanged(ArrayList<ItemWeatherLocation> selectedLocations, boolean isAllSelected) {
        // show/hide delete button
        setEditButtonsVisible(!selectedLocations.isEmpty());
    }

    @Override
    public void showLocationNotInTouchError() {
        // show message
        WeatherUtils.showMessage(coordinatorLayout, getString(R.string.aleart_current_location_not_in_touch));
    }

    /**
     * The delete and select-all buttons are always shown or hidden together.
     */
    private void setEditButtonsVisible(boolean isVisible) {
        int visibleState = visibilityFor(isVisible);
        deleteButton.setVisibility(visibleState);
        selectAllButton.setVisibility(visibleState);
    }

    private int visibilityFor(boolean isVisible) {
        return isVisible ? View.VISIBLE : View.GONE;
    }

    @Override
    protected void onDestroy() {
        // a search still waiting on the timer must not run on the finished activity
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves search mode, then selection mode, and only after that closes the
        // activity; any exception thrown along the way is printed and swallowed.
        try {
            if (recyclerSearches.getVisibility() == View.VISIBLE) {
                clearSearch();

                // A spinner still running belongs to the search list just closed, so it is stopped
                // here and the flag cleared.
                if ((int) deleteButton.getTag() == MODE_RELOAD) {
                    hideLoadingState();

                    needsListReset = false;
                }
            } else if (locationAdapter != null) {
                if (locationAdapter.hasSelectedItems()) {
                    exitSelectionMode();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    /**
     * Clears every selection in the adapter and hides the delete and select-all buttons, leaving
     * the list itself unchanged.
     */
    private void exitSelectionMode() {
        locationAdapter.setAllSelected(false);

        // show/hide delete button
        setEditButtonsVisible(false);
    }
}
