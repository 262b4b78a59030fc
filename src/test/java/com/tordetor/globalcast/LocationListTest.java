/*
 * Drives the saved-places list screen under Robolectric, with a Geocoder shadow that answers from
 * two static tables and AsyncTask work held on a paused executor. Each test writes places straight
 * into the app's preferences through savePlaces, builds LocationListView, then taps rows or the
 * add, edit and delete buttons. Adding or editing goes through search, which runs the queued
 * tasks, opens the GeoCoderView the list started for a result, types a query and hands that view's
 * result back to the list. Assertions read both the visible rows and the per-index preference keys
 * and image files kept for each place.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationListTest.AnsweringGeocoder.class)
public class LocationListTest {

    /** The device's Geocoder answering from these tables (ShadowGeocoder keeps answers per instance; the app makes its own). */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so entries outlive a single test; setUp clears and refills it every time. Keyed
         * by the exact query string, with no case folding or trimming.
         */
        static final Map<String, Address> places = new HashMap<>();
        /**
         * Answers every reverse lookup whatever the coordinates; the tests leave it empty, so
         * those lookups return an empty list.
         */
        static final List<Address> here = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() { return true; }

        /**
         * Returns a copy, so a caller that changes the list leaves the table untouched; the
         * coordinates and max are ignored.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) { return new ArrayList<>(here); }

        /**
         * Exact-key lookup: "Seattle" yields one address, while "Atlantis" or "seattle" yields an
         * empty list, never null; max is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return places.containsKey(name) ? Collections.singletonList(places.get(name)) : new ArrayList<>();
        }
    }

    /**
     * The first address line joins the parts, so address("Dallas", "TX", "US", ...) reads "Dallas,
     * TX, US", with locality, admin area and country code set to the same pieces.
     */
    static Address address(String town, String state, String country, double lat, double lon) {
        Address address = new Address(Locale.US);
        address.setLocality(town);
        address.setAdminArea(state);
        address.setCountryCode(country);
        address.setAddressLine(0, town + ", " + state + ", " + country);
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE);
    /**
     * AsyncTasks the app submits wait here until runTasks calls runAll, so each test decides when
     * lookups happen.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        AnsweringGeocoder.here.clear();
        AnsweringGeocoder.places.clear();
        // Only two queries resolve: the postal code 75227 to Dallas and Seattle to Seattle;
        // anything else finds nothing.
        AnsweringGeocoder.places.put("75227", address("Dallas", "TX", "US", 32.78, -96.8));
        AnsweringGeocoder.places.put("Seattle", address("Seattle", "WA", "US", 47.61, -122.33));
        // Routes AsyncTask work to the paused executor for this test.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Writes towns[i] at index i with country "C"+i, latitude 10+i and longitude 20+i, so
     * savePlaces(1, "Tokyo", "London") stores Tokyo as C0 at 10,20 and London as C1 at 11,21, then
     * marks index 1 selected. Each place's image is created before it is saved.
     */
    private void savePlaces(int selected, String... towns) {
        for (int i = 0; i < towns.length; i++) {
            LocationObject place = new LocationObject();
            place.town = towns[i];
            place.country = "C" + i;
            place.latitude = 10 + i;
            place.longitude = 20 + i;
            place.createLocationImage(context);
            place.saveLocationObject(context, prefs, i);
        }
        // commit rather than apply, so the selection is written before the activity is built and
        // reads it.
        prefs.edit().putInt("LOCATIONNUM", selected).commit();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Passes only if the selected row alone shows its state image; if selected is past the child
     * count, no row may show it.
     */
    private static void assertChecked(RecyclerView list, int selected) {
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(i == selected, list.getChildAt(i).findViewById(R.id.state_image).getVisibility() == View.VISIBLE);
    }

    /**
     * Order matters: runAll finishes the background work, and idling the main looper then delivers
     * the results those tasks post back to the UI thread.
     */
    private void runTasks() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After add/edit: the Geocoder probe opens GeoCoderView, which searches for text; its result goes back to the list. */
    private void search(LocationListView activity, String text) {
        // This first run lets the Geocoder probe started by the add or edit click finish, and that
        // is what launches GeoCoderView for a result.
        runTasks();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GeoCoderView.class.getName(), started.intent.getComponent().getClassName());
        // Built from the very intent the list started, so it sees the same extras.
        GeoCoderView geo = Robolectric.buildActivity(GeoCoderView.class, started.intent).setup().get();
        ((EditText) geo.findViewById(R.id.location)).setText(text);
        geo.findViewById(R.id.ok).performClick();
        // Runs the name lookup the OK click queued; the view must be finishing afterwards whether
        // or not a place was found.
        runTasks();
        assertTrue(geo.isFinishing());
        // Delivers GeoCoderView's result code and data to the list's result handler, as the
        // platform would on return.
        shadowOf(activity).receiveResult(started.intent, shadowOf(geo).getResultCode(), shadowOf(geo).getResultIntent());
    }

    @Test
    public void listsSavedPlacesAndTapSelects() {
        savePlaces(1, "Tokyo", "London", "Sydney");
        LocationListView activity = Robolectric.buildActivity(LocationListView.class).setup().get();
        RecyclerView list = TitleViewTest.rows(activity);
        assertEquals(3, list.getChildCount());
        String[] towns = {"Tokyo", "London", "Sydney"};
        for (int i = 0; i < 3; i++) {
            assertEquals(towns[i], text(list, i, R.id.town));
            assertEquals("C" + i, text(list, i, R.id.subtext));
            ImageView picture = list.getChildAt(i).findViewById(R.id.location_image);
            // Each stored place image shows as a bitmap 100 pixels wide.
            assertEquals(100, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        }
        assertChecked(list, 1);
        // Tapping a row with no edit or delete mode active stores its index as the selection and
        // closes the list.
        list.getChildAt(2).performClick();
        assertEquals(2, prefs.getInt("LOCATIONNUM", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addByPlaceSearchSavesNewRow() {
        // Seattle resolves through the places table, so it becomes the third place at index 2
        // while the selection stays on Tokyo.
        savePlaces(0, "Tokyo", "London");
        LocationListView activity = Robolectric.buildActivity(LocationListView.class).setup().get();
        activity.findViewById(R.id.add_button).performClick();
        search(activity, "Seattle");
        RecyclerView list = TitleViewTest.rows(activity);
        assertEquals(3, list.getChildCount());
        assertEquals("Seattle", text(list, 2, R.id.town));
        assertChecked(list, 0);
        assertEquals("Seattle", prefs.getString("TOWN2", null));
        assertEquals("WA", prefs.getString("STATE2", null));
        assertEquals("US", prefs.getString("COUNTRY2", null));
        // Coordinates are stored as floats, hence the float expectations and the 1e-4 tolerance.
        assertEquals(47.61f, prefs.getFloat("LATITUDE2", 0), 1e-4);
        assertEquals(-122.33f, prefs.getFloat("LONGITUDE2", 0), 1e-4);
        assertTrue(context.getFileStreamPath("location2.png").exists());
    }

    @Test
    public void searchWithoutMatchShowsErrorAndRestoresChecks() {
        savePlaces(1, "Tokyo", "London");
        LocationListView activity = Robolectric.buildActivity(LocationListView.class).setup().get();
        // Edit mode followed by a tap on Tokyo makes row 0 the target of the search.
        activity.findViewById(R.id.edit_button).performClick();
        TitleViewTest.rows(activity).getChildAt(0).performClick();
        // Atlantis is not in the table, so the lookup returns an empty list.
        search(activity, "Atlantis");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_message), shadowOf(dialog).getMessage().toString());
        // The check goes back to London, and Tokyo's stored entry is unchanged after the failed
        // search.
        assertChecked(TitleViewTest.rows(activity), 1);
        assertEquals("Tokyo", prefs.getString("TOWN0", null));
    }

    @Test
    public void deleteAfterConfirmShiftsSelectionAndStore() {
        // Sydney, at index 2, is selected before the first row is deleted.
        savePlaces(2, "Tokyo", "London", "Sydney");
        LocationListView activity = Robolectric.buildActivity(LocationListView.class).setup().get();
        activity.findViewById(R.id.delete_button).performClick();
        TitleViewTest.rows(activity).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_message), shadowOf(dialog).getMessage().toString());
        // Nothing is removed until the dialog's positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView list = TitleViewTest.rows(activity);
        assertEquals(2, list.getChildCount());
        assertEquals("London", text(list, 0, R.id.town));
        // Deleting index 0 moves every later place down one, so the selection follows Sydney from
        // 2 to 1, and the keys and image for the old last index are removed.
        assertChecked(list, 1);
        assertEquals(1, prefs.getInt("LOCATIONNUM", -1));
        assertEquals("London", prefs.getString("TOWN0", null));
        assertEquals("Sydney", prefs.getString("TOWN1", null));
        assertFalse(prefs.contains("TOWN2") || prefs.contains("LATITUDE2"));
        assertFalse(context.getFileStreamPath("location2.png").exists());
    }

    @Test
    public void ninthPlaceDropsTheOldest() {
        // Eight places fill the list; adding a ninth keeps eight by dropping index 0.
        savePlaces(0, "P0", "P1", "P2", "P3", "P4", "P5", "P6", "P7");
        LocationListView activity = Robolectric.buildActivity(LocationListView.class).setup().get();
        activity.findViewById(R.id.add_button).performClick();
        search(activity, "Seattle");
        RecyclerView list = TitleViewTest.rows(activity);
        assertEquals(8, list.getChildCount());
        assertEquals("P1", text(list, 0, R.id.town));
        assertEquals("Seattle", text(list, 7, R.id.town));
        // P1 through P7 move down to indices 0 to 6 and Seattle takes index 7; nothing is left at
        // index 8.
        for (int i = 0; i < 7; i++) assertEquals("P" + (i + 1), prefs.getString("TOWN" + i, null));
        assertEquals("Seattle", prefs.getString("TOWN7", null));
        assertFalse(prefs.contains("LATITUDE8") || context.getFileStreamPath("location8.png").exists());
        // A freshly built list reads the same eight places back from storage.
        assertEquals(8, TitleViewTest.rows(Robolectric.buildActivity(LocationListView.class).setup().get()).getChildCount());
    }
}
