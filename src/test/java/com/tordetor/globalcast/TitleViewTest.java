/*
 * Tests the title screen under Robolectric: the six row titles of its list, that the sixth row
 * opens the location list, and that the first five rows show a no-locations dialog and start
 * nothing when the test saved no place. startTitle builds and sets up the activity, then rows runs
 * queued main-thread work and lays the window out, so the RecyclerView has bound its children
 * before a test reads them with getChildAt. saveLocation writes a place into the title screen's
 * preferences file and is called before startTitle in the tests that need a place.
 * WideSatelliteTest reuses both helpers.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TitleViewTest {

    static TitleView startTitle() {
        TitleView activity = Robolectric.buildActivity(TitleView.class).setup().get();
        // Without this step the RecyclerView may not have laid out all six rows, and getChildAt
        // could return null.
        rows(activity);
        return activity;
    }

    // Runs the main looper and lays the screen out tall enough for every row of its list.
    static RecyclerView rows(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        // Layout has to follow measure, and the fixed EXACTLY sizes keep the number of bound rows
        // independent of the emulated display.
        decor.layout(0, 0, 1080, 3000);
        return activity.findViewById(R.id.list);
    }

    static void saveLocation(String town, String state, String country, float lat, float lon) {
        Context context = RuntimeEnvironment.getApplication();
        LocationObject place = new LocationObject();
        place.town = town;
        place.stateCode = state;
        place.country = country;
        place.latitude = lat;
        place.longitude = lon;
        place.createLocationImage(context);
        place.saveLocationObject(context, context.getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE), 0);
        // Both the write and LOCATIONNUM use 0, so repeated calls, as in WideSatelliteTest, put
        // each new place at index 0.
        context.getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE).edit().putInt("LOCATIONNUM", 0).commit();
    }

    @Test
    public void titleScreenShowsSixRows() {
        TitleView activity = startTitle();
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals(6, list.getChildCount());
        String[] expected = {"current_conds", "hourly_forecast", "daily_forecast", "local_satellite", "wide_satellite", "locations"};
        for (int i = 0; i < 6; i++) {
            // Titles are found by resource name and compared with the shown text, so the check
            // does not depend on the language of the strings.
            int id = activity.getResources().getIdentifier(expected[i], "string", activity.getPackageName());
            assertEquals(activity.getString(id), ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void rowFiveOpensLocationList() {
        saveLocation("Dallas", "TX", "US", 32.78f, -96.8f);
        TitleView activity = startTitle();
        // Nothing starts during setup alone, so the intent read after the click must come from the
        // click.
        assertNull(shadowOf(activity).getNextStartedActivity());
        RecyclerView list = activity.findViewById(R.id.list);
        list.getChildAt(5).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationListView.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void rowsZeroToFourNeedALocation() {
        TitleView activity = startTitle();
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < 5; i++) {
            // Cleared on each pass so that an intent left by an earlier row cannot be mistaken for
            // one from this click.
            shadowOf(activity).clearNextStartedActivities();
            list.getChildAt(i).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals(activity.getString(R.string.no_locations), shadowOf(dialog).getMessage().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
            dialog.dismiss();
        }
    }
}
