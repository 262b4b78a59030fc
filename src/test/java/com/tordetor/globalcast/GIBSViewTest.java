/*
 * Checks GIBSView, the local satellite screen opened from title row 3. It lays out a two-by-two
 * table of yesterday's true-colour tiles around the saved location. The options menu zooms it
 * between levels 5 and 8. It switches to Aqua when Aqua is chosen in the title menu, and it leaves
 * zoom and share disabled offline. assertTiles rebuilds the four expected tile URLs and compares
 * them with the img sources in the HTML given to the WebView.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.Menu;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GIBSViewTest {

    /**
     * Row 3 starts GIBSView; the recorded intent is replayed into a built activity.
     */
    static GIBSView openLocalSatellite(TitleView title) {
        ((RecyclerView) title.findViewById(R.id.list)).getChildAt(3).performClick();
        return Robolectric.buildActivity(GIBSView.class, shadowOf(title).getNextStartedActivity()).setup().get();
    }

    // Tile (level, row, column) URLs expected in table order: north-west, north-east, south-west, south-east.
    private static void assertTiles(GIBSView activity, String sat, int level, int north, int west, int east) {
        // The page is HTML loaded through loadDataWithBaseURL, so its data is the markup to
        // search.
        String html = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        Calendar day = Calendar.getInstance();
        // Yesterday's local date, formatted as yyyy-MM-dd for the dated path segment.
        day.add(Calendar.DATE, -1);
        String base = "https://gibs.earthdata.nasa.gov/wmts/epsg4326/best/MODIS_" + sat + "_CorrectedReflectance_TrueColor/default//"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + "/250m/" + level + "/";
        List<String> found = new ArrayList<>();
        // Collects the img sources in document order, which is the table order.
        Matcher m = Pattern.compile("<img src=\"([^\"]*)\"").matcher(html);
        while (m.find()) found.add(m.group(1));
        // Row north + 1 is the southern row, because rows count from (90 - lat) and so grow
        // southward.
        assertEquals(Arrays.asList(base + north + "/" + west + ".jpg", base + north + "/" + east + ".jpg",
                base + (north + 1) + "/" + west + ".jpg", base + (north + 1) + "/" + east + ".jpg"), found);
    }

    @Test
    public void terraTilesAroundLocationAndZoom() {
        // (lon + 180) * 0.8898836477 = 74.04 (west half: columns 73, 74); (90 - lat) * 0.8898836477 = 50.92 (south half: rows 50, 51)
        TitleViewTest.saveLocation("Dallas", "TX", "US", 32.78f, -96.8f);
        GIBSView activity = openLocalSatellite(TitleViewTest.startTitle());
        assertTiles(activity, "Terra", 8, 50, 73, 74);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // Level 8 is the top level, so zoom in starts disabled.
        assertFalse(menu.findItem(R.id.zoom_in).isEnabled());
        assertTrue(menu.findItem(R.id.zoom_out).isEnabled());

        // Level 7, multiplier halved: 37.02 (columns 36, 37) and 25.46 (north half: rows 24, 25)
        activity.onOptionsItemSelected(menu.findItem(R.id.zoom_out));
        activity.onPrepareOptionsMenu(menu);
        assertTiles(activity, "Terra", 7, 24, 36, 37);
        assertTrue(menu.findItem(R.id.zoom_in).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(R.id.zoom_in));
        assertTiles(activity, "Terra", 8, 50, 73, 74);

        // Three zoom-outs from level 7 reach level 5, the bottom level.
        for (int i = 0; i < 3; i++) activity.onOptionsItemSelected(menu.findItem(R.id.zoom_out));
        activity.onPrepareOptionsMenu(menu);
        // At level 5 the multiplier is 0.8898836477 / 8 = 0.1112. Columns: 83.2 * 0.1112 = 9.26,
        // in the west half, so 8 and 9. Rows: 57.22 * 0.1112 = 6.37, in the north half, so 5 and
        // 6.
        assertTiles(activity, "Terra", 5, 5, 8, 9);
        assertFalse(menu.findItem(R.id.zoom_out).isEnabled());
        assertTrue(menu.findItem(R.id.zoom_in).isEnabled());
    }

    @Test
    public void offlineLeavesZoomAndShareDisabled() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Built with no intent; with no network the error dialog is all that is shown.
        GIBSView activity = Robolectric.buildActivity(GIBSView.class).setup().get();
        assertEquals(activity.getString(R.string.error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.zoom_out).isEnabled());
        // Share is disabled too, since no imagery was loaded.
        assertFalse(menu.findItem(R.id.share).isEnabled());
    }

    @Test
    public void aquaChosenInTitleMenuAndColumnsWrapAtDateLine() {
        // 359.3 * 0.8898836477 = 319.74 (east half: columns 319 and 320, which wraps to 0); 80 * 0.8898836477 = 71.19 (rows 70, 71)
        TitleViewTest.saveLocation("Pacific", "", "", 10f, 179.3f);
        TitleView title = TitleViewTest.startTitle();
        Menu menu = new RoboMenu(title);
        title.onCreateOptionsMenu(menu);
        // The menu item is titled Aqua, the satellite it selects.
        assertEquals(title.getString(R.string.aqua), menu.findItem(R.id.aqua).getTitle().toString());
        // Choosing Aqua in the title menu carries over to the next GIBSView, whose tile URLs then
        // use the Aqua layer.
        title.onOptionsItemSelected(menu.findItem(R.id.aqua));
        assertTiles(openLocalSatellite(title), "Aqua", 8, 70, 319, 0);
    }
}
