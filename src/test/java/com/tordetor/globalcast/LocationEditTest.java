/*
 * Covers adding locations through MapView and editing one through EditLocationDialog, with the
 * AsyncTask executor paused so that runTasks decides when background work runs. addByMapTap turns
 * a latitude and longitude into a screen tap, using LocationObject's projection and the image
 * matrix. It then restarts the list so that its onResume handles the tapped pixel. The edit check
 * confirms that a bad latitude is flagged without a search, and that the first accepted
 * coordinates are the ones returned and saved.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordetor.globalcast.servers.ReplacementServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocationEditTest {
    /**
     * Holds AsyncTask work in a queue until runAll is called.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        ReplacementServers.start();
        // Sends every AsyncTask in these tests to the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    // Runs the AsyncTasks and their main-thread parts until none is left.
    private void runTasks() {
        // Finished tasks post to the main looper, and that work may start new tasks, so the loop
        // alternates until runAll finds nothing to run.
        do shadowOf(Looper.getMainLooper()).idle(); while (executor.runAll() > 0);
    }

    /** MapView covers the list, which is stopped; a tap at lat/lon closes the map and the list comes back. */
    private void addByMapTap(ActivityController<LocationListView> list, double lat, double lon) {
        // The map has been started by the time tasks settle, either by the empty list or by the
        // add button.
        runTasks();
        Intent started = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(MapView.class.getName(), started.getComponent().getClassName());
        // Pausing and stopping the list matches MapView covering it, so the later restart and
        // resume follow the real return path.
        list.pause().stop();
        MapView map = Robolectric.buildActivity(MapView.class, started).setup().get();
        ImageView image = (ImageView) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        double sin = Math.sin(Math.toRadians(lat));
        // Map pixel for the coordinates; for Tokyo, x = 600 + 465.6 = 1065.6 and y = 508 - 127.5 =
        // 380.5, since sin is 0.5834 and log(3.801) is 1.335.
        float[] point = {(float) (600 + 3.3333 * lon), (float) (508 - 95.4776 * Math.log((1 + sin) / (1 - sin)))};
        // The image matrix maps a map pixel to view coordinates, the reverse of MapView's inverse
        // step.
        image.getImageMatrix().mapPoints(point);
        int[] origin = new int[2];
        image.getLocationInWindow(origin);
        // Adding the view's window origin gives the raw touch position; MapView acts only on
        // ACTION_UP.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point[0] + origin[0], point[1] + origin[1], 0));
        assertTrue(map.isFinishing());
        // Restarting and resuming the list runs its onResume, which picks up the pixel that
        // MapView stored in LocationListView.
        list.restart().resume();
        runTasks();
    }

    @Test
    @Config(shadows = LocationListTest.AnsweringGeocoder.class)
    public void mapTapAddsTheNearestCityWithAdsOn() {
        // The places list is static; clearing it leaves this test's geocoder with no places to
        // offer.
        LocationListTest.AnsweringGeocoder.places.clear();
        ActivityController<LocationListView> list = Robolectric.buildActivity(LocationListView.class).setup();
        addByMapTap(list, 35.6895, 139.6917);
        assertTrue(GlobalCastApp.getInstance().appLovinSDKInitialized);
        assertEquals("Tokyo", prefs.getString("TOWN0", null));
        assertEquals("JP", prefs.getString("COUNTRY0", null));
        // The found city's id is stored with the place.
        assertEquals(1850147, prefs.getInt("CITYID0", 0));
        assertEquals(0, prefs.getInt("LOCATIONNUM", -1));
        assertTrue(new File(list.get().getFilesDir(), "location0.png").exists());
        // Edit is enabled once a location is saved.
        assertTrue(list.get().findViewById(R.id.edit_button).isEnabled());

        // Add takes the banner down before the map opens.
        list.get().findViewById(R.id.add_button).performClick();
        addByMapTap(list, 47.6062, -122.3321);
        assertEquals("Seattle", prefs.getString("TOWN1", null));
        assertEquals(5809844, prefs.getInt("CITYID1", 0));
        // Two saved locations give two list rows.
        assertEquals(2, ((RecyclerView) list.get().findViewById(R.id.list)).getChildCount());
    }

    @Test
    public void editByCoordinatesRewritesTheRowOrFlagsBadLatitude() {
        // Geocoder.isPresent() reports false for this test.
        ShadowGeocoder.setIsPresent(false);
        TitleViewTest.saveLocation("Seattle", "WA", "US", 47.6062f, -122.3321f);
        LocationListView list = Robolectric.buildActivity(LocationListView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.edit_button).performClick();
        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EditLocationDialog.class.getName(), request.intent.getComponent().getClassName());

        EditLocationDialog dialog = Robolectric.buildActivity(EditLocationDialog.class, request.intent).setup().get();
        EditText lat = dialog.findViewById(R.id.latitude);
        lat.setText("91");
        ((EditText) dialog.findViewById(R.id.longitude)).setText("96.8w");
        dialog.findViewById(R.id.ok).performClick();
        // The rejected field shows the error string in place of its value.
        assertEquals(dialog.getString(R.string.error), lat.getText().toString());
        // Rejected input queues no search task.
        assertFalse(executor.hasQueuedTasks());

        // 32.8n with 96.8w reads as 32.8, -96.8, near Dallas, which the search returns.
        lat.setText("32.8n");
        dialog.findViewById(R.id.ok).performClick();
        // A second OK while the search runs must not change the coordinates that come back.
        lat.setText("47.6");
        dialog.findViewById(R.id.ok).performClick();
        runTasks();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals("Dallas", result.getStringExtra("TOWN"));
        assertEquals("US", result.getStringExtra("COUNTRY"));
        assertEquals(4684888, result.getIntExtra("CITYID", 0));

        // Handing the result back to the list rewrites slot 0 in place instead of adding slot 1.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("Dallas", prefs.getString("TOWN0", null));
        assertEquals(4684888, prefs.getInt("CITYID0", 0));
        // The stored latitude is exactly the 32.8 typed before the first OK, not the 47.6 typed
        // during the search.
        assertEquals(32.8f, prefs.getFloat("LATITUDE0", 0), 0);
        assertFalse(prefs.contains("TOWN1"));
    }
}
