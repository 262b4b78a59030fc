/*
 * Checks the two satellite loop pages a title screen row opens for a saved place: GOESView for a
 * Mexico City place and HimawariView for a Sydney place. rowFour saves the place and clicks row 4
 * to get the launching intent. open builds the view and fires onPageFinished by hand. Each test
 * then waits until the view either evaluates a script or loads replacement HTML, and checks which
 * one it chose.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordetor.globalcast.servers.ReplacementServers;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SatelliteLoopTest {

    @Before
    public void setUp() {
        ReplacementServers.start();
    }

    // The intent title row 4 starts for a saved place.
    private static Intent rowFour(String town, String country, float lat, float lon) {
        // Saved with an empty state, and only then is the title screen started, so its rows
        // reflect this place.
        TitleViewTest.saveLocation(town, "", country, lat, lon);
        TitleView title = TitleViewTest.startTitle();
        ((RecyclerView) title.findViewById(R.id.list)).getChildAt(4).performClick();
        return shadowOf(title).getNextStartedActivity();
    }

    private static WebView open(Class<? extends Activity> view, Intent intent) {
        WebView webView = Robolectric.buildActivity(view, intent).setup().get().findViewById(R.id.webview);
        // The shadow loads nothing, so the page-finished callback is called by hand with the URL
        // the activity asked to load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    @Test
    public void goesLoopGetsTheSectorImagesOrShowsUnavailable() throws Exception {
        Intent intent = rowFour("Mexico City", "MX", 19.4285f, -99.1277f);
        assertEquals(GOESView.class.getName(), intent.getComponent().getClassName());
        WebView webView = open(GOESView.class, intent);
        // Waits until the view hands the image list to the page script.
        ForecastViewTest.waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("loadsatellite([") && script.endsWith("]);"));
        // The prefix loadsatellite( is 14 characters, so substring(14) starts at the opening
        // bracket and length - 2 drops the closing );, which leaves a JSON array.
        JSONArray images = new JSONArray(script.substring(14, script.length() - 2));
        // Expects 24 frames, all from the mex sector, and no fallback page.
        assertEquals(24, images.length());
        for (int i = 0; i < images.length(); i++)
            assertTrue(images.getString(i).contains("/SECTOR/mex/"));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());

        // Swapping the sector in the URL extra for one with no images makes the view load its
        // unavailable message instead of running the script.
        intent.putExtra("URL", intent.getStringExtra("URL").replace("sector=mex", "sector=xyz"));
        WebView unknown = open(GOESView.class, intent);
        ForecastViewTest.waitFor(() -> shadowOf(unknown).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(unknown).getLastLoadDataWithBaseURL().data.contains("The Satellite view is currently unavailable."));
        assertNull(shadowOf(unknown).getLastEvaluatedJavascript());
    }

    @Test
    public void himawariPageGetsTheDisclaimerScriptAndLoopBase() throws Exception {
        Intent intent = rowFour("Sydney", "AU", -33.8679f, 151.2073f);
        assertEquals(HimawariView.class.getName(), intent.getComponent().getClassName());
        WebView webView = open(HimawariView.class, intent);
        ForecastViewTest.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The page HTML is loaded against the URL from the intent, so its relative image paths
        // resolve against that URL.
        assertEquals(intent.getStringExtra("URL"), page.baseUrl);
        assertTrue(page.data.contains("<img src=\"images/himawari-8/himawari-8_band_13_sector_04/"));
        // The appended script removes the disclaimer element at the end of the body.
        assertTrue(page.data.contains("document.getElementById(\"experimentalProductDisclaimer\");warnelement.remove();}</script></body>"));

        // Advancing the main looper clock two seconds runs the delayed call that adjusts the
        // image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("adjustimage()", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
