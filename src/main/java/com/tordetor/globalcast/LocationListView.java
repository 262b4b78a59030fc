/*
 * Shows the saved weather locations as a list where the user picks the current one, adds one, or
 * edits or deletes one, keeping at most eight entries in shared preferences indexed from 0. The
 * add, edit and delete buttons set changeMode, and row taps, activity results and NewLocation
 * results all branch on that mode, which returns to SELECT_MODE as operations end. Adding or
 * editing first runs TestGeocoder when a geocoder is present: if it returns an address,
 * GeoCoderView is started for a result handled by onActivityResult; otherwise MapView opens. The
 * map path continues in onResume: LocationDataFromMap turns the tapped pixel into coordinates and
 * queries the find endpoint, then NewLocation parses the reply and saves it, sharing state through
 * static fields such as locationNum, latitude and longitude. After each change to the list,
 * updateStoredLocations rewrites every entry at its index and clears leftover ones.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.ads.MaxAdView;
import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the row-click listener for the adapter and the click listener for the three
 * buttons.
 */
public class LocationListView extends Activity implements ListRecyclerViewAdapter.ItemClickListener, View.OnClickListener {

    /**
     * Cap on stored locations; updateLocations drops the oldest row when an add would pass it, and
     * the cleanup in updateStoredLocations checks indices up to and including this value.
     */
    private static final int kMaxLocations = 8;

    /**
     * Index of the selected location, or -1 when none is saved; static so the background tasks and
     * dialog callbacks read and change the same value.
     */
    private static int locationNum;
    /**
     * Coordinates computed from the map pixel on a worker thread by LocationDataFromMap and read
     * later by NewLocation when it fills in a location.
     */
    private static float latitude;
    private static float longitude;

    private ArrayList<LocationObject> locations = null;
    private ListRecyclerViewAdapter mRecyclerAdapter;
    /**
     * True when either the ad-free or the premium flag is stored; suppresses ads in onStart.
     */
    private boolean removeAdsPurchased;

    /**
     * Values for changeMode; EDIT_MODE and ADD_MODE also serve as request codes for the activities
     * started from this screen.
     */
    private static final int EDIT_MODE = 200;
    private static final int DELETE_MODE = 201;
    private static final int SELECT_MODE = 202;
    private static final int ADD_MODE = 203;
    /**
     * Decides how row taps, activity results and NewLocation results are handled; operations set
     * it back to SELECT_MODE when they finish or are cancelled.
     */
    private int changeMode;
    /**
     * Row under edit, kept between the row tap and the result that arrives later.
     */
    private int editLocationNum;

    // Object states for list items
    private static final int CLEAR = 0;
    private static final int CHECKED = 1;
    private static final int DELETE = 2;
    private static final int EDIT = 3;

    // Buttons
    private Button deleteButton;
    private Button editButton;

    //  Values for locating coordinates on map
    public static int xPosition;
    public static int yPosition;

    /**
     * Only cleared in this class; when it is true on resume, the pixel in xPosition and yPosition
     * is converted and looked up.
     */
    public static boolean callingMapView = false;
    /**
     * Static handles to running tasks so onDestroy can cancel them and getLocationDataFromMap can
     * avoid starting a second conversion; each task's onPostExecute clears its own handle.
     */
    private static LocationDataFromMap locationData;
    private static TestGeocoder geocoderTestTask;
    private static NewLocation newLocationTask;

    private ProgressDialog progress = null;

    private MaxAdView adView = null;

    /**
     * Joined with the coordinates into the find query built in LocationDataFromMap.
     */
    public final static String API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";
    public final static String ROOT = "https://api.openweathermap.org/data/2.5/find?";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int count;
        LocationObject newLocation;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_list);

        changeMode = SELECT_MODE;

        SharedPreferences prefs = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
        // -1 when no selection has been saved.
        locationNum = prefs.getInt("LOCATIONNUM", -1);
        removeAdsPurchased = prefs.getBoolean("ADFREE", false);
        // Ads are off if either purchase flag is stored.
        removeAdsPurchased = prefs.getBoolean("PREMIUM", false) || removeAdsPurchased;
        locations = new ArrayList<>();
        count = 0;

        // Load saved locations from stored preferences
        while (prefs.getFloat("LATITUDE" + count, 90.f) < 89.f) {
            // Entries are read in index order until LATITUDE<count> is missing and reads as the
            // default 90; a stored latitude of 89 or more also ends the scan. Example: entries
            // 0..2 saved and LATITUDE3 absent, so three rows load.
            newLocation = new LocationObject();
            // The saved selection is marked as checked on its row.
            if (count == locationNum)
                newLocation.objectState = CHECKED;
            newLocation.loadLocationObject(getApplicationContext(), prefs, count);
            locations.add(newLocation); // Add to array list
            count++;
        }

        adView = findViewById(R.id.ad_view);

        // Set up the ListView
        RecyclerView listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerAdapter = new ListRecyclerViewAdapter(this, locations);
        mRecyclerAdapter.setClickListener(this);
        listView.setAdapter(mRecyclerAdapter);

        // One spinner dialog reused for every lookup; each path dismisses it when its result
        // arrives or in showError.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_message));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Set all touch listeners to this screen
        Button button_add = findViewById(R.id.add_button);
        button_add.setOnClickListener(this);
        editButton = findViewById(R.id.edit_button);
        editButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        if (locations.size() == 0) {    //  First time here.  Add current location
            button_add.requestFocus();
            // Nothing to edit or delete yet.
            deleteButton.setEnabled(false);
            editButton.setEnabled(false);
            changeMode = ADD_MODE;
            // With a platform geocoder, TestGeocoder probes it first and picks the screen; without
            // one the map is opened directly.
            if (Geocoder.isPresent()) {
                progress.show();
                geocoderTestTask = new TestGeocoder(this);
                geocoderTestTask.execute("75227");
            } else
                logAndStartActivity(this, new Intent(this, MapView.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!removeAdsPurchased) {
            GlobalCastApp gcApp = GlobalCastApp.getInstance();
            // Nothing happens until the app object exists and the ad SDK reports that it is
            // initialised.
            if (gcApp == null || !gcApp.appLovinSDKInitialized)
                return;
            // An available interstitial is shown in preference to loading the banner.
            if (gcApp.interstitialAvailable()) {
                gcApp.showAd();
            } else if (adView != null)
                adView.loadAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (callingMapView) {
            getLocationDataFromMap(this);      // Convert x,y pixel to lat,long
            // The flag is cleared so a later resume does not start the same lookup again.
            progress.show();
            callingMapView = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled tasks skip onPostExecute, so they neither start screens nor touch the list
        // after this screen is gone.
        if( geocoderTestTask != null) {
            geocoderTestTask.cancel(true);
        }
        if( newLocationTask != null) {
            newLocationTask.cancel(true);
        }
        // The spinner is dismissed so its window is not left attached to a finishing activity.
        if( progress != null && progress.isShowing())
            progress.dismiss();

        if( adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, final int locationNum) {
        // The parameter is the tapped row index and shadows the static field, which this method
        // always writes with the class name.
        final LocationObject item = mRecyclerAdapter.getItem(locationNum);
        final Context context = getApplicationContext();
        AlertDialog alertDialog;
        final SharedPreferences prefs;

        switch (changeMode) {
            case SELECT_MODE:
                // Save locationNum as current stored location
                if (LocationListView.locationNum != locationNum) {
                    prefs = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
                    SharedPreferences.Editor editLocation = prefs.edit();
                    editLocation.putInt("LOCATIONNUM", locationNum);
                    editLocation.apply();
                    LocationListView.locationNum = locationNum;
                }
                finish();
                break;

            case EDIT_MODE:
                // Remembered so locationOperation or NewLocation can apply the later result to
                // this row.
                editLocationNum = locationNum;
                // Without a geocoder, editing goes to the edit dialog, whose result reaches
                // onActivityResult with EDIT_MODE as request code.
                if (Geocoder.isPresent()) {
                    progress.show();
                    geocoderTestTask = new TestGeocoder(this);
                    geocoderTestTask.execute("75227");
                } else
                    logAndStartActivityForResult(this,
                            new Intent(this, EditLocationDialog.class), EDIT_MODE);
                break;

            case DELETE_MODE:
                alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(R.string.confirm_title);
                alertDialog.setMessage(getResources().getString(R.string.confirm_message));

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_positive), (dialog, which) -> {
					// Rows are changed only when the stored entry reports it was deleted;
					// otherwise nothing in memory changes.
					if (item.deleteLocationObject(context, getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE),
							locationNum)) {
						locations.remove(locationNum);
						// The selection moves down one when a row before it is removed, so it
						// keeps pointing at the same entry. Example: selected 3, row 1 deleted,
						// selection becomes 2.
						if (LocationListView.locationNum > locationNum)
							LocationListView.locationNum--;
						int size = locations.size();
						LocationObject currentLocation = null;
						// Check marks are rebuilt from the selection. When the selected row itself
						// was deleted the index is unchanged, so the row that moved into its place
						// becomes selected. Example: selected 1 of 3, row 1 deleted, the old row 2
						// now at index 1 is checked.
						for (int i = 0; i < size; i++) {
							currentLocation = locations.get(i);
							currentLocation.objectState = CLEAR;
							if ((locationNum == i) && (locationNum == LocationListView.locationNum)) {
								currentLocation.objectState = CHECKED;
							} else if (LocationListView.locationNum == i) {
								currentLocation.objectState = CHECKED;
							}
						}
						//  If last location is deleted, the above will not set new select correctly
						if ((size > 0) && (locationNum == size) && (locationNum == LocationListView.locationNum)) {
							// Example: selected 2 of 3 and row 2 deleted leaves size 2 with no
							// index 2, so the last row (index 1), still held in currentLocation
							// from the loop, is checked and becomes the selection.
							currentLocation.objectState = CHECKED;
							LocationListView.locationNum = size - 1;
						}

						// An empty list means no selection.
						if (size == 0)
							LocationListView.locationNum = -1;
						// Rewrites every remaining entry at its new index and clears the unused
						// trailing entry.
						updateStoredLocations();
						changeMode = SELECT_MODE;
						mRecyclerAdapter.notifyDataSetChanged();
						// Edit and delete stay disabled while the list is empty.
						deleteButton.setEnabled(size > 0);
						editButton.setEnabled(size > 0);
					}
				});

                // Cancel delete operation
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.dialog_negative), (dialog, which) -> {
					// Cancel restores the check marks from the saved selection and leaves delete
					// mode.
					int size = locations.size();
					for (int i = 0; i < size; i++) {
						locations.get(i).objectState = i == LocationListView.locationNum ? CHECKED : CLEAR;
					}
					changeMode = SELECT_MODE;
					mRecyclerAdapter.notifyDataSetChanged();
				});
                alertDialog.show();

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch( v.getId()) {

            case R.id.add_button:
                changeMode = ADD_MODE;
                // The banner is collapsed to zero height and destroyed; adView stays null
                // afterwards, so onStart and onDestroy skip it.
                if( adView != null) {
                    adView.removeView(adView);
                    ViewGroup.LayoutParams layout = adView.getLayoutParams();
                    layout.height = 0;
                    adView.setLayoutParams(layout);
                    adView.destroy();
                    adView = null;
                }
                // Same choice between geocoder probe and map as on first launch.
                if (Geocoder.isPresent()) {
                    progress.show();
                    geocoderTestTask = new TestGeocoder(this);
                    geocoderTestTask.execute("75227");
                } else
                    logAndStartActivity(this, new Intent(this, MapView.class));
                break;
            case R.id.delete_button:
                changeMode = DELETE_MODE;

                // Every row is put into the delete state; the next row tap asks for confirmation
                // in onItemClick.
                for (LocationObject location : locations)
                    location.objectState = DELETE;
                mRecyclerAdapter.notifyDataSetChanged();
                break;

            case R.id.edit_button:
                changeMode = EDIT_MODE;
                // Every row is put into the edit state; the next row tap starts the edit in
                // onItemClick.
                for (LocationObject location : locations)
                    location.objectState = EDIT;
                mRecyclerAdapter.notifyDataSetChanged();
                break;
        }
    }
    
    // Receive callback from location edit dialog or map view
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not consulted; changeMode, set before the activity was started,
        // decides what the returned data means.
        int count = locations.size();

        if (resultCode == RESULT_OK) {
            if (data != null) {
                locationOperation(data);
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                // An ERROR extra on cancellation shows the error dialog; in either cancel case the
                // rows go back to the saved selection.
                if (data.getBooleanExtra("ERROR", false))
                    showError();
            }
            for( int i = 0; i < count; i++ ) {
                locations.get(i).objectState = i == locationNum ? CHECKED : CLEAR;
            }
            mRecyclerAdapter.notifyDataSetChanged();
            changeMode = SELECT_MODE;
        }
    }

    private void locationOperation(Intent data) {
        LocationObject currentLocation;
        SharedPreferences prefs = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);

        if (changeMode == EDIT_MODE) {  //  Editing a location.  Revise all info
            currentLocation = locations.get(editLocationNum);
            // Missing extras fall back to latitude 90 and longitude 180; the town, state and
            // country strings are null when absent.
            currentLocation.latitude = data.getFloatExtra("LATITUDE", 90.f);
            currentLocation.longitude = data.getFloatExtra("LONGITUDE", 180.f);
            currentLocation.createLocationImage(this);
            currentLocation.cityId = data.getIntExtra("CITYID", 0);
            currentLocation.town = data.getStringExtra("TOWN");
            currentLocation.stateCode = data.getStringExtra("STATE");
            currentLocation.country = data.getStringExtra("COUNTRY");
            currentLocation.saveLocationObject(this, prefs, editLocationNum);
        } else if (changeMode == ADD_MODE) {     // Adding a new location
            currentLocation = new LocationObject();
            currentLocation.latitude = data.getFloatExtra("LATITUDE", 90.f);
            currentLocation.longitude = data.getFloatExtra("LONGITUDE", 180.f);
            currentLocation.createLocationImage(this);
            currentLocation.town = data.getStringExtra("TOWN");
            currentLocation.stateCode = data.getStringExtra("STATE");
            currentLocation.country = data.getStringExtra("COUNTRY");
            // Saved at index size first. When the list is full, updateLocations shifts rows and
            // rewrites every index 0..7 and removes index 8.
            currentLocation.saveLocationObject(this, prefs, locations.size());
            // Appends or shifts the list, adjusts the selection and rewrites all stored entries.
            updateLocations(currentLocation);
            deleteButton.setEnabled(locations.size() > 0);
            editButton.setEnabled(locations.size() > 0);
        }

        // Set up and display list of locations
        int size = locations.size();
        // The selection may have changed in updateLocations, so check marks are rebuilt from
        // locationNum.
        for (int i = 0; i < size; i++) {
            locations.get(i).objectState = i == locationNum ? CHECKED : CLEAR;
        }
        mRecyclerAdapter.notifyDataSetChanged();

        changeMode = SELECT_MODE;
    }

    private void updateLocations(LocationObject newLocation) {
        // Add new location
        if (locations.size() < kMaxLocations) {
            // Add new location at end of list
            locations.add(newLocation);
        } else {
            // Reached max of kMaxLocations - Delete first location, and add new one at end of list
            for (int i = 1; i < kMaxLocations; i++) {
                // Shifts rows 1..7 down by one, dropping row 0. If the dropped row was the
                // selection, the row moving into index 0 is marked checked and locationNum stays
                // 0.
                LocationObject tempLocation = locations.get(i);
                if ((i == 1) && (locationNum == 0))
                    tempLocation.objectState = CHECKED;
                locations.set(i - 1, tempLocation);
            }
            locations.set(kMaxLocations - 1, newLocation);
            // A later selection moves down with its row. Example: selected 5 becomes 4, still the
            // same entry.
            if (locationNum > 0)
                locationNum--;
        }

        // CurrentLocation is this new one
        if (locationNum <= 0) {
            // Covers the first add (locationNum -1, one row) and a full list whose selected row 0
            // was dropped; index 0 becomes the selection in both. A positive selection is left
            // alone.
            locations.get(0).objectState = CHECKED;
            locationNum = 0;
        }
        updateStoredLocations();
        mRecyclerAdapter.notifyDataSetChanged();
    }

    private void updateStoredLocations() {
        // Save updated list
        SharedPreferences prefs = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = prefs.edit();
        // The selection index is stored alongside the entries.
        editPrefs.putInt("LOCATIONNUM", locationNum);

        int size = locations.size();
        Context context = getApplicationContext();

        // Each entry is rewritten at its current index, so shifts and deletions renumber the
        // stored keys.
        for (int i = 0; i < size; i++) {
            locations.get(i).saveLocationObject(context, prefs, i);
        }
        // Entries past the end are cleared up to index 8; the scan stops at the first index with
        // no image file to delete. Example: after deleting one of 5 rows, index 4 is cleared and
        // index 5 ends the scan.
        for (int i = size; i <= kMaxLocations; i++) {
            if (context.deleteFile("location" + i + ".png")) {
                editPrefs.remove("TOWN" + i);
                editPrefs.remove("STATE" + i);
                editPrefs.remove("COUNTRY" + i);
                editPrefs.remove("CITYID" + i);
                editPrefs.remove("LATITUDE" + i);
                editPrefs.remove("LONGITUDE" + i);
            } else break;
        }
        editPrefs.apply();
    }

    // Need to configure lat/long first before getting town within map view
    private static void getLocationDataFromMap(LocationListView activity) {

        // Only one conversion runs at a time; the field is cleared in
        // LocationDataFromMap.onPostExecute.
        if( locationData == null) {
            locationData = new LocationDataFromMap(activity);
            locationData.execute();
        }
    }

    // Function to convert the input stream to a String
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Bytes are collected until read returns -1 and decoded once at the end, so a multi-byte
        // UTF-8 character split across two 8 KB reads still decodes correctly.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
	}

    private void showError() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        AlertDialog alertDialog;
        // A dialog cannot be shown on a destroyed activity, so the error is dropped then; the
        // button only closes the dialog.
        if( !isDestroyed()) {
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.error_title);
            alertDialog.setMessage(getResources().getString(R.string.error_message));

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_positive), (dialog, which) -> {
			});
            alertDialog.show();
        }
    }

    private static void addLocation(LocationListView activity, String result) {
        // Parses the query response in the background; the static handle lets onDestroy cancel it.
        newLocationTask = new NewLocation(activity, result);
        newLocationTask.execute();
    }

    public static void logAndStartActivityForResult(LocationListView activity,
            Intent intent, int requestCode) {
        // Logs the call, then starts the activity; a null intent is ignored. The result arrives in
        // onActivityResult with this request code.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tordetor/globalcast/LocationListView;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void logAndStartActivity(LocationListView activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tordetor/globalcast/LocationListView;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Probes the platform geocoder off the main thread with a fixed query to choose between
     * GeoCoderView and MapView.
     */
    private static class TestGeocoder extends AsyncTask<String, Void, List<Address>> {

        /**
         * Weak so a running task does not keep a closed screen alive; results are dropped once it
         * has been collected.
         */
        private final WeakReference<LocationListView> activityReference;

        public TestGeocoder(LocationListView activity) {
            super();
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        protected List<Address> doInBackground(String... params) {
            List<Address> listLocations = null;
            try {
                LocationListView context = activityReference.get();
                if (context != null) {
                    Geocoder coder = new Geocoder(context);
                    // Asks for at most one match; any exception leaves the result null, which
                    // leads to the map.
                    listLocations = coder.getFromLocationName(params[0], 1);
                }
            } catch (Exception e) {
            }
            return listLocations;
        }

        @Override
        protected void onPostExecute(List<Address> locations) {
            LocationListView activity = activityReference.get();
            if (activity != null) {
                if (activity.progress.isShowing())
                    activity.progress.dismiss();

                // A non-empty answer means the geocoder works, so GeoCoderView starts with the
                // current mode as request code; otherwise MapView starts without a result and the
                // add continues through onResume once callingMapView is set.
                if (locations != null && locations.size() > 0)
                    logAndStartActivityForResult(activity,
                            new Intent(activity, GeoCoderView.class), activity.changeMode);
                else
                    logAndStartActivity(activity,
                            new Intent(activity, MapView.class));
            }
            geocoderTestTask = null;
        }

        /**
         * Calls inside this task resolve to these copies, which behave like the outer helpers.
         */
        public static void logAndStartActivityForResult(LocationListView activity,
                Intent intent, int requestCode) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tordetor/globalcast/LocationListView;->startActivityForResult(Landroid/content/Intent;I)V");
            if (intent == null) {
                return;
            }
            activity.startActivityForResult(intent, requestCode);
        }

        public static void logAndStartActivity(LocationListView activity,
                Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tordetor/globalcast/LocationListView;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Parses the find response and applies its first match to a new or edited LocationObject off
     * the main thread; the list is only resized in onPostExecute.
     */
    private static class NewLocation extends AsyncTask<Void, Void, Boolean> {
        private final String result;
        private JSONObject jsonObj;
        private JSONObject locationDetails;
        /**
         * Built in doInBackground for ADD_MODE and handed to updateLocations in onPostExecute.
         */
        private LocationObject addedLocation;

        private final WeakReference<LocationListView> activityReference;

        public NewLocation(LocationListView activity, String result) {
            super();
            this.activityReference = new WeakReference<>(activity);
            this.result = result;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject systemInfo;

            try {
                // Expects list[0] with name, id and sys.country; an empty list, a missing key or
                // unparsable text throws, returns false and shows the error dialog.
                jsonObj = new JSONObject(result);
                JSONArray itemlist = jsonObj.getJSONArray("list");
                locationDetails = itemlist.getJSONObject(0);
                systemInfo = locationDetails.getJSONObject("sys");
                LocationListView activity = activityReference.get();
                if (activity != null) {
                    SharedPreferences prefs;

                    switch (activity.changeMode) {
                        case ADD_MODE:
                            LocationObject newLocation = new LocationObject();
                            addedLocation = newLocation;
                            // Coordinates come from the static fields set by LocationDataFromMap.
                            newLocation.latitude = LocationListView.latitude;
                            newLocation.longitude = LocationListView.longitude;
                            newLocation.createLocationImage(activity);
                            newLocation.town = locationDetails.getString("name");
                            newLocation.country = systemInfo.getString("country");
                            newLocation.cityId = locationDetails.getInt("id");

                            prefs = activity.getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
                            // Stored at the next free index before the list is updated, as
                            // locationOperation does for an added result.
                            newLocation.saveLocationObject(activity, prefs, activity.locations.size());
                            break;

                        case EDIT_MODE:

                            LocationObject currentLocation = activity.locations.get(activity.editLocationNum);
                            currentLocation.latitude = LocationListView.latitude;
                            currentLocation.longitude = LocationListView.longitude;
                            currentLocation.createLocationImage(activity);
                            currentLocation.cityId = locationDetails.getInt("id");
                            currentLocation.town = locationDetails.getString("name");
                            currentLocation.country = systemInfo.getString("country");

                            prefs = activity.getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
                            // The edited entry is saved at its existing index.
                            currentLocation.saveLocationObject(activity, prefs, activity.editLocationNum);
                            break;
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isDataRetrieved) {
            LocationListView activity = activityReference.get();
            if (activity != null) {
                if (isDataRetrieved) {
                    if( activity.progress != null && activity.progress.isShowing())
                        activity.progress.dismiss();

                    // Fill listView cells.  Determine if list needs to be kept at 8, delete oldest current location
                    if (activity.changeMode == ADD_MODE) {
                        activity.updateLocations(addedLocation);
                        activity.deleteButton.setEnabled(activity.locations.size() > 0);
                        activity.editButton.setEnabled(activity.locations.size() > 0);
                    }
                    // Check marks are rebuilt because updateLocations may have moved the
                    // selection.
                    int size = activity.locations.size();
                    for (int i = 0; i < size; i++) {
                        activity.locations.get(i).objectState = i == LocationListView.locationNum ? CHECKED : CLEAR;
                    }
                } else
                    activity.showError();

                // Whatever the outcome, the map flag and mode are reset and the list is redrawn.
                LocationListView.callingMapView = false;
                activity.changeMode = SELECT_MODE;
                activity.mRecyclerAdapter.notifyDataSetChanged();
            }
            newLocationTask = null;
        }
    }

    /**
     * Turns the map pixel into coordinates and fetches the nearest place from the find endpoint;
     * returns the response body, or null on any failure.
     */
    private static class LocationDataFromMap extends AsyncTask<Void, Void, String> {

        private final WeakReference<LocationListView> activityReference;

        public LocationDataFromMap (LocationListView activity) {
            this.activityReference = new WeakReference<>(activity);
        }
    	
		@Override
		protected String doInBackground(Void... params) {
	        HttpURLConnection urlConnection = null;
	        InputStream inputStream = null;
	        String result = null;

	        // Linear in x: x 600 gives longitude 0 and x 900 gives about 90.0.
	        longitude = (float)((LocationListView.xPosition - 600) / 3.3333);		
	        // atan(sinh(t)) turned from radians to degrees: y 508 gives latitude 0; y 317.0448
	        // gives t = 1, atan(1.1752) = 0.8658 rad, about 49.6 degrees. Larger y gives negative
	        // latitude.
	        latitude = (float)(Math.atan(Math.sinh((508 - LocationListView.yPosition) / 190.9552)) * 57.2958);
	        
	        // Locale.US keeps a dot as decimal separator; coordinates are rounded to two decimals,
	        // so 49.6047 is sent as 49.60, and cnt=1 asks for a single match.
	        String urlString = String.format(Locale.US, "%slat=%.2f&lon=%.2f&cnt=1&APPID=%s", ROOT, latitude, longitude, API_KEY);
	        try {
	        	URL url = new URL(urlString);
	
	        	urlConnection = (HttpURLConnection) url.openConnection();
	 
	        	// 5 second connection and read timeouts
	        	urlConnection.setConnectTimeout(5000);
	        	urlConnection.setReadTimeout(5000);
	        	// getResponseCode performs the request.
	        	int responseCode = urlConnection.getResponseCode();
	        	//  Check for forwarding (301, 302, 303)
	        	boolean redirect = (responseCode != HttpURLConnection.HTTP_OK)
	        				&& (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
	        				|| 	responseCode == HttpURLConnection.HTTP_MOVED_PERM
	        				||	responseCode == HttpURLConnection.HTTP_SEE_OTHER);
	        	// One 301, 302 or 303 is followed by opening the URL from the Location header.
	        	if( redirect) {
	        		//  Get new URL string and connect
	        		String location = urlConnection.getHeaderField("Location");
	        		urlConnection.disconnect();
	        		url = new URL(location);
	        		urlConnection = (HttpURLConnection) url.openConnection();
	        	}
	        	// getInputStream throws for error status codes, which lands in the catch and
	        	// leaves the result null.
	        	inputStream = urlConnection.getInputStream();
	            result = convertInputStreamToString(inputStream);
	        } catch (Exception ignored) {	//   Catches UnknownHost  (no connection)
	        } finally {
	        	// Stream and connection are released on every path, including failures.
	        	if( inputStream != null) {
	        		try {
						inputStream.close();
					} catch (Exception ignored) {
					}
	        	}
	        	
	        	if( urlConnection != null)
	        		urlConnection.disconnect();
	        }
	        return result;
		}
		
		@Override
		protected void onPostExecute(String result) {

            // Cleared so a later return from the map can start a new conversion, even when this
            // screen is gone.
            LocationListView.locationData = null;
            LocationListView activity = activityReference.get();
            // A null result clears the map flag and shows the error; otherwise parsing continues
            // in NewLocation.
            if (activity != null) {

                if (result == null) {
                    callingMapView = false;
                    activity.showError();
                } else
                    addLocation(activity, result);
            }

		}
	}
}
