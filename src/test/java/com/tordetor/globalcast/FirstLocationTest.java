/*
 * Covers TitleView's first start with no saved location. With a network, it asks for fine
 * location. A grant starts FetchAddressIntentService, whose geocoder answer is stored as location
 * 0 together with its picture. A denial, or a lookup that finds no address, opens LocationListView
 * instead. Offline, only the error dialog appears. The geocoder is
 * LocationListTest.AnsweringGeocoder, and each test decides through its here list whether an
 * address comes back.
 */
package com.tordetor.globalcast;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationListTest.AnsweringGeocoder.class)
public class FirstLocationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes, read directly to check what was saved.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registers the services package named here as installed in the shadow package manager.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.78);
        here.setLongitude(-96.8);
        // A last known GPS fix at the coordinates that the Dallas address answers with.
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // here is a static list, so it is emptied before each test to keep an earlier test's
        // answers out.
        LocationListTest.AnsweringGeocoder.here.clear();
    }

    /** TitleView with no saved location asks for the permission after consent; the user answers. */
    private TitleView startAndAnswer(boolean grant) {
        TitleView activity = TitleViewTest.startTitle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Clears the activities started so far, so later checks see only what the permission
        // answer starts.
        shadowOf(activity).clearNextStartedActivities();
        // Granting on the shadow context as well keeps any direct permission check in line with
        // the result array.
        if (grant) shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the work that the answer posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the address service TitleView started, until its answer has been handled on the main thread. */
    private void runAddressService(TitleView activity) throws InterruptedException {
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), service.getComponent().getClassName());
        // The recorded service intent is replayed by hand, because Robolectric only records
        // started services.
        Robolectric.buildService(FetchAddressIntentService.class, service).create().startCommand(0, 1);
        // Polls up to 500 times, 10 ms apart (about 5 s), until TOWN0 is saved or an activity is
        // started. The sleep gives other threads time to run, and idle then runs whatever they
        // posted.
        for (int i = 0; i < 500 && !prefs.contains("TOWN0") && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void grantedLocationIsSavedAsLocationZero() throws Exception {
        LocationListTest.AnsweringGeocoder.here.add(LocationListTest.address("Dallas", "Texas", "US", 32.78, -96.8));
        TitleView activity = startAndAnswer(true);
        runAddressService(activity);
        assertEquals(0, prefs.getInt("LOCATIONNUM", -1));
        assertEquals("Dallas", prefs.getString("TOWN0", null));
        assertEquals("Texas", prefs.getString("STATE0", null));
        assertEquals("US", prefs.getString("COUNTRY0", null));
        // Coordinates are stored as floats, so a 1e-4 tolerance absorbs the conversion from
        // double.
        assertEquals(32.78f, prefs.getFloat("LATITUDE0", 0), 1e-4);
        assertEquals(-96.8f, prefs.getFloat("LONGITUDE0", 0), 1e-4);
        // The map picture is saved next to the keys.
        assertTrue(context.getFileStreamPath("location0.png").exists());
        // A successful lookup starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void denialOrNoAddressOpensLocationList() throws Exception {
        TitleView activity = startAndAnswer(false);
        // After a denial no address service starts, and the list screen opens.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(LocationListView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Granted, but with no address queued in here, the lookup also falls back to the list and
        // saves no location count.
        activity = startAndAnswer(true);
        runAddressService(activity);
        assertEquals(LocationListView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("LOCATIONNUM"));
    }

    @Test
    public void offlineShowsErrorAndStartsNothing() {
        // With no active network, the title screen shows the error before any permission request,
        // service or activity.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TitleView activity = TitleViewTest.startTitle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_message), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
