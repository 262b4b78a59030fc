/*
 * Checks which activity and URL index 4 of the title screen's list (the wide_satellite row) starts
 * for places around the world, and that SatelliteView and WebContainerView load the URL passed in
 * the URL extra. The first test starts one title screen and, for each table row, saves a new place
 * and clicks again on that same activity, so the activity and URL must be chosen at click time
 * from the saved place.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WideSatelliteTest {

    private static final String STAR = "https://www.star.nesdis.noaa.gov/GOES/";

    @Test
    public void rowFourPicksViewAndUrlByPlace() {
        // Columns are town, country, state, latitude, longitude, expected activity and expected
        // URL; saveLocation takes state before country, hence row[2] before row[1] below.
        Object[][] rows = {
                {"Mexico City", "MX", "", 19.43f, -99.13f, GOESView.class, STAR + "sector_band.php?sat=G16&sector=mex&band=14&length=24"},
                {"Seattle", "US", "WA", 47.61f, -122.33f, GOESView.class, STAR + "sector_band.php?sat=G17&sector=wus&band=14&length=24"},
                {"Dallas", "US", "TX", 32.78f, -96.81f, GOESView.class, STAR + "conus_band.php?sat=G16&band=14&length=24"},
                {"Tokyo", "JP", "", 35.69f, 139.69f, SatelliteView.class, "https://www.ssd.noaa.gov/jma/nwpac/"},
                {"London", "GB", "", 51.51f, -0.13f, SatelliteView.class, "https://www.ssd.noaa.gov/eumet/neatl/"},
                {"Sydney", "AU", "", -33.87f, 151.21f, HimawariView.class, "https://rammb.cira.colostate.edu/ramsdis/online/loop.asp?data_folder=himawari-8/himawari-8_band_13_sector_04&width=1020&height=720&number_of_images_to_display=24"},
                {"Mid-Pacific", "", "", 0f, -170f, WebContainerView.class, "https://www.goes.noaa.gov/FULLDISK/GMIR.JPG"},
        };
        // A place is saved before the title screen starts because, with none, rows 0 to 4 answer
        // with a no-locations dialog.
        TitleViewTest.saveLocation("Dallas", "TX", "US", 32.78f, -96.81f);
        TitleView title = TitleViewTest.startTitle();
        shadowOf(title).clearNextStartedActivities();
        for (Object[] row : rows) {
            TitleViewTest.saveLocation((String) row[0], (String) row[2], (String) row[1], (float) row[3], (float) row[4]);
            ((RecyclerView) title.findViewById(R.id.list)).getChildAt(4).performClick();
            Intent started = shadowOf(title).getNextStartedActivity();
            // The town is the failure message, naming the place whose view or URL was wrong.
            assertEquals((String) row[0], ((Class<?>) row[5]).getName(), started.getComponent().getClassName());
            assertEquals((String) row[0], row[6], started.getStringExtra("URL"));
        }
    }

    @Test
    public void satelliteAndWebContainerLoadGivenUrl() {
        String url = "https://www.ssd.noaa.gov/jma/nwpac/";
        for (Class<? extends Activity> view : java.util.List.of(SatelliteView.class, WebContainerView.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), view).putExtra("URL", url);
            Activity activity = Robolectric.buildActivity(view, intent).setup().get();
            assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }
}
