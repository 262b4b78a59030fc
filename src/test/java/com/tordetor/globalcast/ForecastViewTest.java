/*
 * Checks ForecastView for the first three title rows: current, hourly and daily. Each check opens
 * a row, calls onPageFinished by hand and waits until a showForecast script has been loaded. It
 * then reads every loaded URL in order from RecordingWebView: the asset page, setUnits, then the
 * data call, whose JSON argument data() extracts. The checks cover current conditions with UV
 * index and map, the city id passed back by the page, lists of at most eight, lookup by
 * coordinates and an empty forecast on failure.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordetor.globalcast.servers.ReplacementServers;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForecastViewTest.RecordingWebView.class)
public class ForecastViewTest {

    // ShadowWebView keeps only the last URL; this keeps them all, in order.
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per WebView, since each view gets its own shadow instance.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling through keeps getLastLoadedUrl working, which waitFor and the failure check
            // read.
            super.loadUrl(url);
        }
    }

    /**
     * Runs up to 500 rounds of idle plus 10 ms (about 5 s), then fails if the condition still does
     * not hold. The sleep lets work on other threads finish and post back.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() {
        // Starts ReplacementServers before each test; the JSON checks below expect their answers.
        ReplacementServers.start();
        // Location 0 is Dallas, so each forecast is for it unless a test saves another place.
        TitleViewTest.saveLocation("Dallas", "TX", "US", 32.7831f, -96.8067f);
    }

    // Opens the title row's ForecastView, finishes its page and waits for the data script.
    private static WebView forecast(int row) throws InterruptedException {
        TitleView title = TitleViewTest.startTitle();
        ((RecyclerView) title.findViewById(R.id.list)).getChildAt(row).performClick();
        ForecastView activity = Robolectric.buildActivity(ForecastView.class, shadowOf(title).getNextStartedActivity()).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // Pages never finish loading under Robolectric, so the client's onPageFinished is called
        // directly. The data script only appears after this call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("showForecast('"));
        return webView;
    }

    private static List<String> urls(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).urls;
    }

    private static JSONObject data(String script) throws Exception {
        // "showForecast('" is 14 characters long and the script ends with "');", so for
        // javascript:showForecast('{...}'); the substring is {...}.
        return new JSONObject(script.substring(script.indexOf("showForecast('") + 14, script.length() - 3));
    }

    @Test
    public void currentConditionsGetUvIndexMapAndUnitsAndStoreTheCityId() throws Exception {
        WebView webView = forecast(0);
        List<String> urls = urls(webView);
        assertEquals(List.of("file:///android_asset/current.html", "javascript:setUnits('imperial');"), urls.subList(0, 2));
        String script = urls.get(2);
        // The stored floats are printed with six decimals, so 32.7831f gives 32.783100 and
        // -96.8067f gives -96.806702, the nearest float.
        assertTrue(script.startsWith("javascript:showMap({'lat':32.783100,'lon':-96.806702});showForecast('"));
        JSONObject json = data(script);
        assertEquals("Dallas", json.getString("name"));
        assertEquals(306.15, json.getJSONObject("main").getDouble("temp"), 0);
        assertEquals("clear sky", json.getJSONArray("weather").getJSONObject(0).getString("description"));
        assertEquals(9.1, json.getDouble("uvindex"), 0);

        Object page = shadowOf(webView).getJavascriptInterface("GLOBALCAST");
        // Acts as the page: it reports a city id through the GLOBALCAST interface, which must
        // store it as CITYID0.
        page.getClass().getMethod("getCityID", int.class).invoke(page, 4684888);
        assertEquals(4684888, RuntimeEnvironment.getApplication()
                .getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE).getInt("CITYID0", 0));
    }

    @Test
    public void hourlyAndDailyCarryTheCityListOfAtMostEight() throws Exception {
        // With CITYID0 set, the hourly and daily data is for that city.
        RuntimeEnvironment.getApplication().getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putInt("CITYID0", 4684888).commit();
        String[] pages = {"hourly", "daily"};
        // Rows 1 and 2 open hourly and daily, and pages[row - 1] names each one's asset.
        for (int row = 1; row <= 2; row++) {
            List<String> urls = urls(forecast(row));
            assertEquals(List.of("file:///android_asset/" + pages[row - 1] + ".html", "javascript:setUnits('imperial');"), urls.subList(0, 2));
            JSONObject json = data(urls.get(2));
            assertEquals("Dallas", json.getJSONObject("city").getString("name"));
            int entries = json.getJSONArray("list").length();
            assertTrue(entries > 0 && entries <= 8);
        }

        // Without a city id the stored coordinates are asked for, not whole degrees (33, -97 is nearer Dallas).
        TitleViewTest.saveLocation("Fort Worth", "TX", "US", 32.7254f, -97.3208f);
        assertEquals("Fort Worth", data(urls(forecast(1)).get(2)).getJSONObject("city").getString("name"));
    }

    @Test
    public void failedRequestStillHandsThePageAnEmptyForecast() throws Exception {
        // Replaces the app's OkHttp client, by reflection, with one whose interceptor throws on
        // every call.
        ReflectionHelpers.setField(GlobalCastApp.getInstance(), "okhttpClient", new OkHttpClient.Builder()
                .addInterceptor(chain -> { throw new IOException("offline"); }).build());
        // The data call is still made, with an empty string in place of JSON.
        assertEquals("javascript:showForecast('');", shadowOf(forecast(1)).getLastLoadedUrl());
    }
}
