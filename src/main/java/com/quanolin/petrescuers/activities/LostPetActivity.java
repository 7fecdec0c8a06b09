/*
 * Displays a paged, filterable list of lost and found pets, using the search parameters and pet
 * list held on the application object. onCreate shows a progress dialog and then does one of two
 * things: it starts a LostPetHelper background task when the shared list is empty, or it renders
 * the existing list directly. onPetsLoaded and ShowPetList bind the shared list to the ListView,
 * dismiss the dialog and start a single bitmap loader thread when images are missing. Changes to
 * location, sort order, found status and resume-time preferences are written into
 * appState.SearchParams, and DoPetSearch then shows a new dialog and starts a fresh helper task.
 * Load More advances startIndex and fetches on a worker thread, and UpdateDataSet appends that
 * page on the UI thread. The dialog, petHelperTask and currentZip fields are shared by all these
 * paths, so each new search replaces the earlier dialog and task references.
 */
package com.quanolin.petrescuers.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.quanolin.petrescuers.PetRescuerApp;
import com.quanolin.petrescuers.R;
import com.quanolin.petrescuers.classes.LocationHelper;
import com.quanolin.petrescuers.classes.LostPet;
import com.quanolin.petrescuers.classes.LostPetHelper;
import com.quanolin.petrescuers.dataadapters.LostPetAdapter;

import java.util.ArrayList;

public class LostPetActivity extends TrackedActivity {
    static final String TAG = "LostPetActivity";
    PetRescuerApp appState;
    SharedPreferences prefs;
    LostPetAdapter lostPetAdapter;
    ListView petListView;
    /**
     * Set to true once the list footer has been inflated and added, so later calls to ShowPetList
     * do not add a second footer.
     */
    boolean isInitialLoad = false;
    /**
     * Shared by every progress dialog this activity shows, so cancelling any of those dialogs also
     * cancels a running helper task.
     */
    DialogInterface.OnCancelListener onCancelListener;
    /**
     * Keeps Load More clicks from overlapping; it is set in btnLoadMoreClick and cleared only in
     * UpdateDataSet.
     */
    boolean loadingMore = false;
    /**
     * The zip shown in the location summary, compared against the saved preference in onResume to
     * decide whether a new search is needed.
     */
    private String currentZip = "";
    /**
     * The default of 10 matches the default used when reading the AlertArea preference in
     * onResume.
     */
    private int searchDistance = 10;
    private LostPetHelper petHelperTask = null;
    private ProgressDialog dialog;
    LocationHelper locationHelper = new LocationHelper();
    /**
     * Holds one page fetched by LoadMoreListItems on the worker thread until UpdateDataSet reads
     * it on the UI thread.
     */
    private ArrayList<LostPet> petList;
    /**
     * Recomputed on every ShowPetList call; it becomes false as soon as one pet still has an image
     * name but no decoded bitmap.
     */
    private boolean bitmapsAreLoaded = true;
    /**
     * Volatile because the bitmap loader thread clears it while the UI thread reads and sets it.
     */
    private volatile boolean bitmapsAreLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the listener and reads the shared state before showing the dialog, because the
        // dialog needs the listener.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lost_pets);

        onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                // Only a task that is actually running is cancelled, so a finished or
                // never-started task is left alone.
                if (petHelperTask != null
                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                    petHelperTask.cancel(true);
            }
        };
        appState = ((PetRescuerApp) getApplication());
        prefs = getSharedPreferences(
                "PetRescuerPreferences", MODE_PRIVATE);
        // Shown before any branch is taken; ShowPetList dismisses it on both the online and the
        // offline path.
        dialog = ProgressDialog.show(LostPetActivity.this, "",
                "Retrieving Pets", true, true, onCancelListener);

        if (appState.isConnected()) {
            currentZip = appState.FormatZip(appState.SearchParams.zipCode);
            searchDistance = appState.SearchParams.distanceInMiles;

            // Coordinates of "0" mean none are known yet. They are looked up from the zip on a
            // separate thread, and the pet search below starts without waiting, so that search may
            // still see the zero values.
            if (appState.SearchParams.latitude.equals("0")
                    && appState.SearchParams.longitude.equals("0")) {
                new Thread(new Runnable() {
                    public void run() {
                        Address address = LocationHelper.GetAddressFromZipCode(
                                LostPetActivity.this, currentZip);

                        // When the zip cannot be resolved, the coordinates stay at "0".
                        if (address != null) {
                            appState.SearchParams.latitude = String
                                    .valueOf(address.getLatitude());
                            appState.SearchParams.longitude = String
                                    .valueOf(address.getLongitude());
                        }
                    }
                }).start();
            }

            // A cached non-empty list is reused without a network fetch, for example when
            // returning to this screen.
            if (appState.LostPetList == null
                    || appState.LostPetList.size() == 0) {
                petHelperTask = new LostPetHelper(this, this.appState);
                petHelperTask.execute("");
            } else
                this.ShowPetList();
        } else {
            // When offline, no search is started and whatever list appState already holds is
            // rendered.
            ShowPetList();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop so that each visible period is one analytics session.
        FlurryAgent.onStartSession(this,
                getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (appState.isConnected()) {
            // Preferences are read again because settings may have changed while this activity was
            // in the background.
            prefs = getSharedPreferences("PetRescuerPreferences", MODE_PRIVATE);
            // Falls back to the current search zip when no ZipLocation is saved, so an unset
            // preference never triggers a new search on its own.
            final String zip = appState.FormatZip(prefs.getString("ZipLocation", appState.SearchParams.zipCode));
            final int distance = prefs.getInt("AlertArea", 10);

            ((TextView) findViewById(R.id.locationSummary)).setText("Location: " + currentZip + " ("
                    + (appState.SearchParams.distanceInMiles) + "Mi)");

            // The comparison runs on a worker thread, and any UI update or search is posted back
            // through runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    boolean doSearch = false;

                    // A saved zip only replaces the current one in default-location mode. In
                    // current-location mode the preference is ignored. Example: currentZip
                    // "12345", saved "54321", default mode on: zip and coordinates are taken from
                    // preferences and a search follows.
                    if (appState.GetUsingDefaultLocation() && !currentZip.equals(zip)) {
                        currentZip = zip;
                        appState.SearchParams.zipCode = currentZip;
                        appState.SearchParams.latitude = prefs.getString("Latitude", "0");
                        appState.SearchParams.longitude = prefs.getString("Longitude", "0");

                        doSearch = true;
                    }

                    // A change in distance applies in either location mode.
                    if (searchDistance != distance) {
                        searchDistance = distance;
                        appState.SearchParams.distanceInMiles = searchDistance;

                        doSearch = true;
                    }

                    // A single search runs even when both the zip and the distance changed.
                    if (doSearch) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(R.id.locationSummary)).setText("Location: " + currentZip + " ("
                                    + (appState.SearchParams.distanceInMiles) + "Mi)");

                                DoPetSearch("Refreshing");
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void DoPetSearch(String dialogText) {
        // Replaces the dialog reference; this method does not cancel an earlier task, so callers
        // that change search parameters cancel a running task first.
        dialog = ProgressDialog.show(LostPetActivity.this, "", dialogText,
                true, true, onCancelListener);

        petHelperTask = new LostPetHelper(this,
                this.appState);
        petHelperTask.execute("");
    }

    /**
     * Click handler bound to a view; only btnLocationService opens the location chooser dialog.
     */
    public void ChangeLocation(View target) {
        switch (target.getId()) {
            case R.id.btnLocationService: {
                // Guards against prefs not yet being assigned before it is read for the
                // default-location label.
                if (prefs == null)
                    prefs = getSharedPreferences(
                            "PetRescuerPreferences", MODE_PRIVATE);

                final Dialog d = new Dialog(this,
                        R.style.Theme_Dialog_Translucent);
                d.setContentView(R.layout.location_layout);
                d.show();

                Button btnDefaultLocation = ((Button) d
                        .findViewById(R.id.btnDefaultLocation));
                // The label shows the saved zip as stored, not passed through FormatZip.
                btnDefaultLocation.setText("Default Location ("
                        + prefs.getString(
                        "ZipLocation",
                        appState.SearchParams.zipCode) + ")");

                LinearLayout btnCurrentLocation = ((LinearLayout) d
                        .findViewById(R.id.btnCurrentLocation));

                // The active location mode is drawn yellow and the other gray.
                if (appState.GetUsingDefaultLocation()) {
                    btnDefaultLocation.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_yellow));
                    btnCurrentLocation.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                } else {
                    btnDefaultLocation.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                    btnCurrentLocation.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_yellow));
                }

                btnDefaultLocation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        d.dismiss();

                        // Only acts when connected and currently in current-location mode;
                        // otherwise the click just closes the chooser.
                        if (appState.isConnected() && !appState.GetUsingDefaultLocation()) {
                            currentZip = appState.FormatZip(prefs
                                    .getString(
                                            "ZipLocation",
                                            appState.SearchParams.zipCode));

                            // A new search happens only when the saved zip differs from the one
                            // being searched; the mode flag below is set either way.
                            if (!appState.SearchParams.zipCode.equals(currentZip)) {
                                if (petHelperTask != null
                                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                                    petHelperTask.cancel(true);

                                appState.SearchParams.latitude = prefs.getString("Latitude", "0");
                                appState.SearchParams.longitude = prefs.getString("Longitude", "0");
                                appState.SearchParams.zipCode = currentZip;

                                ((TextView) findViewById(R.id.locationSummary)).setText("Location: " + currentZip + " ("
                                        + (appState.SearchParams.distanceInMiles) + "Mi)");

                                DoPetSearch("Retrieving pets");
                            }

                            appState.SetUsingDefaultLocation(true);
                        }
                    }
                });

                btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The progress dialog stays up while the location is fetched, and
                        // locationResult dismisses it.
                        dialog = ProgressDialog.show(LostPetActivity.this, "",
                                "Retrieving Location", true, true,
                                onCancelListener);

                        d.dismiss();
                        // The result arrives through the locationResult callback rather than as a
                        // return value.
                        locationHelper.GetLocation(LostPetActivity.this, locationResult);
                    }
                });

                Button btnCurrentClose = ((Button) d
                        .findViewById(R.id.btnCurrentClose));
                btnCurrentClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });

                break;
            }
        }
    }

    public void ChangeSortBy(View target) {
        switch (target.getId()) {
            // Opens the sort chooser. The current sortBy value decides which of the three buttons
            // is highlighted.
            case R.id.btnFlterByText: {
                final Dialog d = new Dialog(this,
                        R.style.Theme_Dialog_Translucent);
                d.setContentView(R.layout.filter_layout);

                Button btnFilterRecent = ((Button) d
                        .findViewById(R.id.btnFilterRecent));
                Button btnFilterLocation = ((Button) d
                        .findViewById(R.id.btnFilterLocation));
                Button btnFilterPhoto = ((Button) d
                        .findViewById(R.id.btnFilterPhoto));

                // "distance" highlights Location, "hasImage" highlights Photo, and any other
                // value, including "lostdate", highlights Most Recent.
                if (appState.SearchParams.sortBy == "distance") {
                    btnFilterRecent.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                    btnFilterLocation.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_yellow));
                    btnFilterPhoto.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                } else if (appState.SearchParams.sortBy == "hasImage") {
                    btnFilterRecent.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                    btnFilterLocation.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                    btnFilterPhoto.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_yellow));
                } else {
                    btnFilterRecent.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_yellow));
                    btnFilterLocation.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                    btnFilterPhoto.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.pop_menu_gray));
                }

                d.show();

                btnFilterRecent
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Each sort button follows the same steps: cancel a running task,
                                // store the sort key, close the chooser, then search again.
                                if (petHelperTask != null
                                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                                    petHelperTask.cancel(true);

                                // "lostdate" falls into the default branch of SetSortByBar and of
                                // the highlighting above, so it shows as Most Recent.
                                appState.SearchParams.sortBy = "lostdate";

                                d.dismiss();

                                DoPetSearch("Updating");
                            }
                        });

                btnFilterLocation
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (petHelperTask != null
                                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                                    petHelperTask.cancel(true);

                                appState.SearchParams.sortBy = "distance";

                                d.dismiss();

                                DoPetSearch("Updating");
                            }
                        });

                btnFilterPhoto
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (petHelperTask != null
                                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                                    petHelperTask.cancel(true);

                                appState.SearchParams.sortBy = "hasImage";

                                d.dismiss();

                                DoPetSearch("Updating");
                            }
                        });

                Button btnFilterClose = ((Button) d
                        .findViewById(R.id.btnFilterClose));
                btnFilterClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        d.dismiss();
                    }
                });

                break;
            }
        }
    }

    /**
     * Pages forward through results. With startIndex 1 and maxResults 20, the next fetch starts at
     * 21.
     */
    public void btnLoadMoreClick(View target) {
        switch (target.getId()) {
            case R.id.btnLoadMore:
                // A second click while a page is loading is ignored until UpdateDataSet clears the
                // flag.
                if (!loadingMore) {
                    loadingMore = true;
                    dialog = ProgressDialog.show(LostPetActivity.this, "",
                            "Retrieving pets", true, true, onCancelListener);

                    // Advanced before the worker starts, because LoadMoreListItems reads
                    // startIndex from the shared search parameters.
                    appState.SearchParams.startIndex += appState.SearchParams.maxResults;

                    // A null thread group places the worker in the current thread's group.
                    Thread thread = new Thread(null, LoadMoreListItems);
                    thread.start();
                }
                break;
        }
    }

    public void FilterBarClicked(View target) {
        switch (target.getId()) {
            case R.id.filterByAll:
                // Each filter button cancels a running task, stores a foundStatus code and
                // searches again: "0" for all, "2" for lost, "1" for found.
                if (petHelperTask != null
                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                    petHelperTask.cancel(true);

                appState.SearchParams.foundStatus = "0";
                DoPetSearch("Retrieving pets");
                break;
            case R.id.filterByLost:
                if (petHelperTask != null
                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                    petHelperTask.cancel(true);

                appState.SearchParams.foundStatus = "2";
                DoPetSearch("Retrieving pets");
                break;
            case R.id.filterByFound:
                if (petHelperTask != null
                        && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                    petHelperTask.cancel(true);

                appState.SearchParams.foundStatus = "1";
                DoPetSearch("Retrieving pets");
                break;
        }
    }

    public void SwitchToMap(View target) {
        switch (target.getId()) {
            case R.id.btnLostPetMap: {
                // REORDER_TO_FRONT brings an existing map activity forward instead of stacking a
                // new one.
                Intent petMapActivity = new Intent(this, PetMapActivity.class);
                petMapActivity
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(petMapActivity);
            }
            break;
        }
    }

    private void SetFilterBar() {
        // Mirrors the codes set in FilterBarClicked: "1" selects Found, "2" selects Lost, and
        // anything else selects All.
        if (appState.SearchParams.foundStatus == "1") {
            findViewById(R.id.filterByAll)
                    .setBackgroundResource(R.drawable.btn_lostfilter_left);
            findViewById(R.id.filterByLost)
                    .setBackgroundResource(R.drawable.btn_lostfilter_middle);
            findViewById(R.id.filterByFound)
                    .setBackgroundResource(R.drawable.btn_lostfilter_selected);
        } else if (appState.SearchParams.foundStatus == "2") {
            findViewById(R.id.filterByAll)
                    .setBackgroundResource(R.drawable.btn_lostfilter_left);
            findViewById(R.id.filterByLost)
                    .setBackgroundResource(R.drawable.btn_lostfilter_selected);
            findViewById(R.id.filterByFound)
                    .setBackgroundResource(R.drawable.btn_lostfilter_right);
        } else {
            findViewById(R.id.filterByAll)
                    .setBackgroundResource(R.drawable.btn_lostfilter_selected);
            findViewById(R.id.filterByLost)
                    .setBackgroundResource(R.drawable.btn_lostfilter_middle);
            findViewById(R.id.filterByFound)
                    .setBackgroundResource(R.drawable.btn_lostfilter_right);
        }
    }

    private void SetSortByBar() {
        // The sort button text follows the same three-way mapping as the chooser highlighting in
        // ChangeSortBy.
        if (appState.SearchParams.sortBy == "distance") {
            ((Button) findViewById(R.id.btnFlterByText)).setText("Location");
        } else if (appState.SearchParams.sortBy == "hasImage") {
            ((Button) findViewById(R.id.btnFlterByText)).setText("With Photo");
        } else {
            ((Button) findViewById(R.id.btnFlterByText)).setText("Most Recent");
        }
    }

    /**
     * Public entry point for rendering the list after a load; clearing petHelperTask afterwards
     * makes the later running-task checks skip it.
     */
    public void onPetsLoaded() {
        ShowPetList();

        petHelperTask = null;
    }

    private void ShowPetList() {
        // The filter and sort bars are refreshed first so their highlighting matches the
        // parameters that produced this list.
        SetFilterBar();
        SetSortByBar();

        // A new adapter is built over appState.LostPetList itself, so items added through the
        // adapter also appear in the shared list.
        lostPetAdapter = new LostPetAdapter(this, R.layout.lost_pets_row,
                this.appState.LostPetList);
        petListView = (ListView) findViewById(android.R.id.list);
        // The empty view is shown in place of the list when the adapter has no items.
        petListView.setEmptyView(findViewById(android.R.id.empty));
        petListView.invalidateViews();

        // The footer holds the Load More control. It is added only once and before setAdapter,
        // because older Android versions require footers to be added before the adapter is set.
        if (!this.isInitialLoad) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate(R.layout.listfooter, null,
                    false);
            petListView.addFooterView(footerView);
            isInitialLoad = true;
        }

        petListView.setAdapter(lostPetAdapter);
        petListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position is used as an index into appState.LostPetList, which is the list the
            // adapter wraps.
            public void onItemClick(AdapterView parent, View v, int position, long i) {
                Intent petDetailIntent = new Intent(LostPetActivity.this, LostPetDetailActivity.class);
                petDetailIntent.putExtra("SubmitId", appState.LostPetList.get(position).submitId);
                startActivity(petDetailIntent);
            }
        });

        // Dismisses the dialog from onCreate or DoPetSearch once the list is bound.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        bitmapsAreLoaded = true;
        // A pet needs loading when it has a non-empty image name but no largeImage; the first such
        // pet ends the scan.
        for (LostPet lostPet : appState.LostPetList) {
            if (lostPet.largeImage == null && lostPet.image.length() > 0) {
                bitmapsAreLoaded = false;
                break;
            }
        }

        // When every image is already decoded, the flag is cleared so a later call can start a
        // loader again.
        if (bitmapsAreLoaded)
            bitmapsAreLoading = false;
        else if (!bitmapsAreLoading) {
            // Bitmaps are decoded on a worker thread so the list appears without waiting for
            // images; only one such loader runs at a time.
            bitmapsAreLoading = true;
            new Thread(new Runnable() {
                public void run() {
                    LostPet.LoadBitmaps(LostPetActivity.this, appState);
                    // Cleared when the loader finishes, so a later ShowPetList that finds missing
                    // images can start another one.
                    bitmapsAreLoading = false;
                }
            }).start();
        }
    }

    /**
     * Callback given to LocationHelper.GetLocation; its work is posted to the UI thread because it
     * touches dialogs, views and the search task.
     */
    public LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult() {
        @Override
        public void gotLocation(final String location, final double latitude, final double longitude) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // With no location, a toast is shown and the search parameters stay unchanged.
                    if (LostPet.IsNullOrEmpty(location)) {
                        Toast msg = Toast
                                .makeText(
                                        LostPetActivity.this,
                                        "Sorry, location cannot be determined. Make sure you have network access or GPS turned on.",
                                        Toast.LENGTH_SHORT);
                        msg.show();
                    } else {
                        if (petHelperTask != null
                                && petHelperTask.getStatus() == AsyncTask.Status.RUNNING)
                            petHelperTask.cancel(true);

                        // A successful fix switches to current-location mode, which makes onResume
                        // ignore the saved zip from then on.
                        appState.SetUsingDefaultLocation(false);

                        // Coordinates come from the fix itself rather than from preferences,
                        // unlike the default-location path in ChangeLocation.
                        currentZip = appState.FormatZip(location);

                        appState.SearchParams.zipCode = currentZip;
                        appState.SearchParams.latitude = String.valueOf(latitude);
                        appState.SearchParams.longitude = String.valueOf(longitude);

                        ((TextView) findViewById(R.id.locationSummary)).setText("Location: " + currentZip + " ("
                                + (appState.SearchParams.distanceInMiles) + "Mi)");

                        DoPetSearch("Retrieving pets");
                    }
                }
            });
        }
    };

    /**
     * Runs on a worker thread and fetches the page at the startIndex already advanced by
     * btnLoadMoreClick, then hands the page to the UI thread, where the adapter appends it to the
     * shared list it wraps.
     */
    private Runnable LoadMoreListItems = new Runnable() {
        public void run() {
            // Repeat process to add more pets
            petList = LostPet.GetLostPets(LostPetActivity.this, appState.SearchParams);

            // The page is handed to the UI thread because the adapter and its list may only be
            // changed there.
            runOnUiThread(UpdateDataSet);
        }
    };

    private Runnable UpdateDataSet = new Runnable() {
        public void run() {
            // A null or empty page appends nothing, but the flag is still reset and the dialog
            // still dismissed, so the screen does not stay blocked.
            if (petList != null && petList.size() > 0) {
                for (int i = 0; i < petList.size(); i++)
                    lostPetAdapter.add(petList.get(i));
            }

            // Refreshes the list so the appended items become visible.
            lostPetAdapter.notifyDataSetChanged();
            // Allows the next Load More click to start another fetch.
            loadingMore = false;

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    };

    public void endActivity() {
        // Public wrapper around finish, so code outside this activity can close it.
        finish();
    }

    public void homeClick(final View target) {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP closes the activities above an existing HomeActivity rather than opening
        // another copy.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The first two items of R.menu.menu are given intents below, so their order in that
        // resource decides which item opens Home and which opens Settings.
        inflater.inflate(R.menu.menu, menu);

        Intent homeIntent = new Intent(this, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A menu item with an intent starts that intent when it is selected and no other handler
        // consumes the selection.
        menu.getItem(0).setIntent(homeIntent);
        menu.getItem(1).setIntent(new Intent(this, SettingsActivity.class));

        return true;
    }
}
