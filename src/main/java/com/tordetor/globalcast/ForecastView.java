/*
 * Shows a current, hourly or daily weather forecast for the location chosen in shared preferences,
 * by loading a bundled HTML page into a WebView and feeding it downloaded JSON. onCreate reads the
 * location and locale, starts the forecast request (plus a UV-index page request for current
 * conditions) and loads the localized asset page. Three volatile flags track the page, the
 * forecast data and the UV value; whichever of the page callback or the two network callbacks
 * finds the other two flags set calls processData, which merges the UV value into the JSON and
 * hands it to the page's JavaScript. The options menu shares a PNG snapshot of the WebView, and
 * onStart shows an interstitial or banner ad unless ad removal was bought.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.applovin.mediation.ads.MaxAdView;
import com.safedk.android.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ForecastView extends Activity {
    /**
     * Internal codes for the detected UI language; only their distinctness matters, since they
     * pick the asset page in the switches at the end of onCreate.
     */
    private static final int kEnglish = 60;
    private static final int kSpanish = 61;
    private static final int kFrench = 62;
    private static final int kGerman = 63;
    private static final int kJapanese = 64;
    private static final int kChinese = 65;
    private static final int kRussian = 66;
    private static final int kPortuguese = 67;
    private static final int kItalian = 68;
    private static final int kHindi = 69;
    private static final int kArabic = 70;
    private static final int kBengali = 71;

    private static final String ROOT = "https://api.openweathermap.org/data/2.5/";

    /**
     * Sent as the APPID query parameter on every forecast request URL built in onCreate.
     */
    private static final String APP_ID = "YOUR_OPENWEATHERMAP_APP_ID";

    /**
     * Stays null until onCreate finds the view, which is why onDestroy checks it.
     */
    private MaxAdView adView = null;

    private WebView webView;
    /**
     * Latitude and longitude come from preferences, defaulting to 90 and 180 when none are stored;
     * they go into the request URLs and into the showMap call.
     */
    private float latitude;
    private float longitude;
    /**
     * Raw forecast response body; stays null when the request fails, so processData then sends an
     * empty string to the page.
     */
    private String jsonData = null;
    /**
     * Trimmed text of the UV table cell; processData merges it only when it parses as a finite
     * number.
     */
    private String uvValue = null;
    private int forecastType;
    private boolean removeAdsPurchased;
    /**
     * Set in onCreate before any request starts; for hourly and daily forecasts it is set true at
     * once, so only the page and the data gate processData.
     */
    private volatile boolean uvFinishedLoading;
    /**
     * Written from OkHttp callback threads and from the WebViewClient on the main thread, so they
     * are volatile. The event that finds the other two flags set clears its own flag before
     * calling processData.
     */
    private volatile boolean webpageFinishedLoading = false;
    private volatile boolean dataFinishedLoading = false;

    /**
     * Reads the selected location, works out language and units, starts the network requests and
     * then loads the asset page; since the requests run asynchronously, the flags handle any
     * completion order.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        // Same preferences file that TitleView uses, so both read and write the same location
        // entries.
        final SharedPreferences locationParameters = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);

        // Per-location keys carry the location index as a suffix, e.g. locationNum 2 reads
        // CITYID2, LATITUDE2, LONGITUDE2 and TOWN2. A cityID of 0 means no ID is stored, which
        // forces a coordinate query and lets JsObject save one.
        final int locationNum = locationParameters.getInt("LOCATIONNUM", 0);
        final int cityID = locationParameters.getInt("CITYID" + locationNum, 0);

        latitude = locationParameters.getFloat("LATITUDE" + locationNum, 90.0f);
        longitude = locationParameters.getFloat("LONGITUDE" + locationNum, 180.0f);
        // Either the ADFREE or the PREMIUM flag turns off ads in onStart.
        removeAdsPurchased = locationParameters.getBoolean("ADFREE", false) || locationParameters.getBoolean("PREMIUM", false);
        final String location = locationParameters.getString("TOWN" + locationNum, "");
        setTitle(location);

        final Intent intent = getIntent();
        // Falls back to current conditions when there is no intent or no FORECAST extra.
        forecastType = (intent != null) ? intent.getIntExtra("FORECAST", TitleView.CURRENT_CONDITIONS) : TitleView.CURRENT_CONDITIONS;

        final Configuration config = getResources().getConfiguration();
        // Before Android N the single config.locale field is used; from N on the first entry of
        // the locale list.
        final Locale locale = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                ? config.locale
                : config.getLocales().get(0);

        // Country is read from the COUNTRY0 key whatever locationNum is, and falls back to the
        // device locale's country; it only decides imperial ("US") versus metric units.
        String country = locationParameters.getString("COUNTRY0", "");
        if ((country == null) || country.equals(""))
            country = locale.getCountry();

        // Matching uses contains, so the first listed code found in the language string wins.
        // languageStr is the lang request parameter: Japanese, Hindi, Arabic and Bengali keep "en"
        // while still getting their own asset page.
        int language = kEnglish;
        String languageStr = "en";

        String currentLanguage = locale.getLanguage();
        if (currentLanguage.contains("en")) {
            language = kEnglish;
            languageStr = "en";
        } else if (currentLanguage.contains("es")) {
            language = kSpanish;
            languageStr = "sp";
        } else if (currentLanguage.contains("fr")) {
            language = kFrench;
            languageStr = "fr";
        } else if (currentLanguage.contains("de")) {
            language = kGerman;
            languageStr = "de";
        } else if (currentLanguage.contains("ja")) {
            language = kJapanese;
        } else if (currentLanguage.contains("zh")) {
            language = kChinese;
            // Chinese and Russian send their own code only for hourly and daily requests; current
            // conditions keep "en" while the page itself is localized.
            if (forecastType != TitleView.CURRENT_CONDITIONS)
                languageStr = "zh_cn";
        } else if (currentLanguage.contains("ru")) {
            language = kRussian;
            if (forecastType != TitleView.CURRENT_CONDITIONS)
                languageStr = "ru";
        } else if (currentLanguage.contains("pt")) {
            language = kPortuguese;
            languageStr = "pt";
        } else if (currentLanguage.contains("it")) {
            language = kItalian;
            languageStr = "it";
        } else if (currentLanguage.contains("hi")) {
            language = kHindi;
        } else if (currentLanguage.contains("ar")) {
            language = kArabic;
        } else if (currentLanguage.contains("bn")) {
            language = kBengali;
        }

        adView = findViewById(R.id.ad_view);

        webView = findViewById(R.id.webview);
        // JavaScript must be on for the setUnits, showMap and showForecast calls and for the
        // GLOBALCAST bridge.
        webView.getSettings().setJavaScriptEnabled(true);

        // Bridge object the page calls as GLOBALCAST.getCityID(id). It stores the ID under the
        // current location's key only if no ID was stored when onCreate ran, so later visits query
        // by ID instead of coordinates.
        class JsObject {
            @JavascriptInterface
            public void getCityID(final int id) {
                if (cityID == 0) {
                    final SharedPreferences.Editor editor = locationParameters.edit();

                    editor.putInt("CITYID" + locationNum, id);
                    editor.apply();
                }
            }
        }
        webView.addJavascriptInterface(new JsObject(), "GLOBALCAST");

        String url = null;
        // Effectively final copy so the anonymous WebViewClient can read the country.
        final String countryCode = country;

        webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs each time a page finishes; the units script is issued before the flag
                    // is set, so setUnits reaches the page ahead of any showForecast from
                    // processData started here.
                    final String script = countryCode.equals("US") ?
                            "javascript:setUnits('imperial');" : "javascript:setUnits('metric');";
                    webView.loadUrl(script);
                    webpageFinishedLoading = true;
                    if (dataFinishedLoading && uvFinishedLoading) {
                        webpageFinishedLoading = false;
                        processData();
                    }
                }
            }
        );

        // A stored city ID gives an id query, otherwise a lat/lon query; e.g. cityID 0, latitude
        // 51.5, longitude -0.12 gives "weather?lat=51.5&lon=-0.12&lang=en&APPID=...". Hourly
        // limits the count to 8 only in the id form, and daily sends no lang parameter. For any
        // other forecastType url stays null.
        switch (forecastType) {
            case TitleView.CURRENT_CONDITIONS:
                url = (cityID > 0)
                        ? ROOT + "weather?id=" + cityID + "&lang=" + languageStr + "&APPID=" + APP_ID
                        : ROOT + "weather?lat=" + latitude + "&lon=" + longitude + "&lang=" + languageStr + "&APPID=" + APP_ID;
                break;

            case TitleView.HOURLY_FORECAST:
                url = (cityID > 0)
                        ? ROOT + "forecast?cnt=8&id=" + cityID + "&lang=" + languageStr + "&APPID=" + APP_ID
                        : ROOT + "forecast?lat=" + latitude + "&lon=" + longitude + "&lang=" + languageStr + "&APPID=" + APP_ID;
                break;

            case TitleView.DAILY_FORECAST:
                url = (cityID > 0)
                        ? ROOT + "forecast/daily?cnt=8&id=" + cityID + "&APPID=" + APP_ID
                        : ROOT + "forecast/daily?cnt=8&lat=" + latitude + "&lon=" + longitude + "&APPID=" + APP_ID;
                break;
        }

        // Only current conditions fetch a UV index. Locale.US keeps a decimal point in %f and
        // longitude comes first, e.g. "lon=-0.120000&lat=51.500000".
        if (forecastType == TitleView.CURRENT_CONDITIONS) {
            // Cleared before either request is enqueued so no callback can see a stale true value.
            uvFinishedLoading = false;
            final String uvurl = String.format(Locale.US, "http://www.temis.nl/uvradiation/nrt/uvindex.php?lon=%f&lat=%f",
                    longitude, latitude);
            getUVIndex(uvurl);
            getForecast(url);
        } else {
            uvFinishedLoading = true;
            getForecast(url);
        }

        // Asset page is chosen by forecast type and language, with the English page as the
        // default; it loads after the requests start, so any of the three events may finish first.
        switch (forecastType) {
            case TitleView.CURRENT_CONDITIONS:
                switch (language) {
                    case kEnglish:
                        webView.loadUrl("file:///android_asset/current.html");
                        break;

                    case kSpanish:
                        webView.loadUrl("file:///android_asset/current_es.html");
                        break;

                    case kFrench:
                        webView.loadUrl("file:///android_asset/current_fr.html");
                        break;

                    case kGerman:
                        webView.loadUrl("file:///android_asset/current_de.html");
                        break;

                    case kJapanese:
                        webView.loadUrl("file:///android_asset/current_ja.html");
                        break;

                    case kChinese:
                        webView.loadUrl("file:///android_asset/current_zh.html");
                        break;

                    case kRussian:
                        webView.loadUrl("file:///android_asset/current_ru.html");
                        break;

                    case kPortuguese:
                        webView.loadUrl("file:///android_asset/current_pt.html");
                        break;

                    case kItalian:
                        webView.loadUrl("file:///android_asset/current_it.html");
                        break;

                    case kHindi:
                        webView.loadUrl("file:///android_asset/current_hi.html");
                        break;

                    case kArabic:
                        webView.loadUrl("file:///android_asset/current_ar.html");
                        break;

                    case kBengali:
                        webView.loadUrl("file:///android_asset/current_bn.html");
                        break;

                    default:
                        webView.loadUrl("file:///android_asset/current.html");
                }
                break;

            case TitleView.HOURLY_FORECAST:
                switch (language) {
                    case kEnglish:
                        webView.loadUrl("file:///android_asset/hourly.html");
                        break;

                    case kSpanish:
                        webView.loadUrl("file:///android_asset/hourly_es.html");
                        break;

                    case kFrench:
                        webView.loadUrl("file:///android_asset/hourly_fr.html");
                        break;

                    case kGerman:
                        webView.loadUrl("file:///android_asset/hourly_de.html");
                        break;

                    case kJapanese:
                        webView.loadUrl("file:///android_asset/hourly_ja.html");
                        break;

                    case kChinese:
                        webView.loadUrl("file:///android_asset/hourly_zh.html");
                        break;

                    case kRussian:
                        webView.loadUrl("file:///android_asset/hourly_ru.html");
                        break;

                    case kPortuguese:
                        webView.loadUrl("file:///android_asset/hourly_pt.html");
                        break;

                    case kItalian:
                        webView.loadUrl("file:///android_asset/hourly_it.html");
                        break;

                    case kHindi:
                        webView.loadUrl("file:///android_asset/hourly_hi.html");
                        break;

                    case kArabic:
                        webView.loadUrl("file:///android_asset/hourly_ar.html");
                        break;

                    case kBengali:
                        webView.loadUrl("file:///android_asset/hourly_bn.html");
                        break;

                    default:
                        webView.loadUrl("file:///android_asset/hourly.html");
                }
                break;

            case TitleView.DAILY_FORECAST:
                switch (language) {
                    case kEnglish:
                        webView.loadUrl("file:///android_asset/daily.html");
                        break;

                    case kSpanish:
                        webView.loadUrl("file:///android_asset/daily_es.html");
                        break;

                    case kFrench:
                        webView.loadUrl("file:///android_asset/daily_fr.html");
                        break;

                    case kGerman:
                        webView.loadUrl("file:///android_asset/daily_de.html");
                        break;

                    case kJapanese:
                        webView.loadUrl("file:///android_asset/daily_ja.html");
                        break;

                    case kChinese:
                        webView.loadUrl("file:///android_asset/daily_zh.html");
                        break;

                    case kRussian:
                        webView.loadUrl("file:///android_asset/daily_ru.html");
                        break;

                    case kPortuguese:
                        webView.loadUrl("file:///android_asset/daily_pt.html");
                        break;

                    case kItalian:
                        webView.loadUrl("file:///android_asset/daily_it.html");
                        break;

                    case kHindi:
                        webView.loadUrl("file:///android_asset/daily_hi.html");
                        break;

                    case kArabic:
                        webView.loadUrl("file:///android_asset/daily_ar.html");
                        break;

                    case kBengali:
                        webView.loadUrl("file:///android_asset/daily_bn.html");
                        break;

                    default:
                        webView.loadUrl("file:///android_asset/daily.html");
                }
                break;
        }

    }

    /**
     * Skips ads when removal was bought or the app instance or ad SDK is not ready; otherwise a
     * ready interstitial takes precedence over loading the banner.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!removeAdsPurchased) {
            final GlobalCastApp app = GlobalCastApp.getInstance();
            if (app != null) {
                if (app.appLovinSDKInitialized) {
                    if (app.interstitialAvailable()) {
                        app.showAd();
                    } else {
                        adView.loadAd();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity goes away.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share, menu);
        return true;
    }

    /**
     * Only the share item is handled here; it snapshots the WebView to a PNG in the app's files
     * directory and opens a share chooser for it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.share) {
            return super.onOptionsItemSelected(item);
        } else {
            String state = Environment.getExternalStorageState();
            // Sharing proceeds only when external storage is mounted, although the file itself is
            // written to internal storage.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                try {
                    // The drawing cache is on just long enough to copy it; createBitmap makes a
                    // separate bitmap that stays usable after the cache is disabled.
                    webView.setDrawingCacheEnabled(true);
                    final Bitmap bm = Bitmap.createBitmap(webView.getDrawingCache());
                    webView.setDrawingCacheEnabled(false);

                    // Fixed name, so each share overwrites the previous snapshot.
                    final File file = new File(getFilesDir(), "GlobalCast.png");
                    // The chooser starts only once the PNG is complete.
                    try (FileOutputStream fOut = new FileOutputStream(file);
                         BufferedOutputStream bos = new BufferedOutputStream(fOut, 8192)) {
                        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        // Write errors are swallowed and the chooser still opens.
                        bos.flush();
                    } catch (Exception ignored) {
                    }

                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    // The receiver gets a content URI built by appending the same file name to
                    // DataProvider.CONTENT_URI's string, not a file path.
                    final String path = DataProvider.CONTENT_URI.toString() + "GlobalCast.png";
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_title));

                    logAndStartActivity(ForecastView.this, Intent.createChooser(intent, getResources().getString(R.string.share_with)));
                    return true;
                } catch (final Exception e) {
                    return false;
                }
            }
        }
        // Reached when external storage is not mounted.
        return false;
    }

    /**
     * Enqueues an asynchronous GET on the app's shared OkHttpClient. If the app instance is
     * missing no request is made and dataFinishedLoading stays false, so this path never triggers
     * processData.
     */
    private void getForecast(final String url) {
        final GlobalCastApp app = GlobalCastApp.getInstance();
        if (app == null)
            return;

        final WeakReference <ForecastView> weakActivity = new WeakReference <> (this);
        final OkHttpClient okHttpClient = app.getOkhttpClient();

        final Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback()
            {
                // Resolved once when the callback object is built; the null checks below test this
                // captured value.
                final ForecastView activity = weakActivity.get();

                @Override
                public void onFailure(final Call call, final IOException e) {
                    // Without data the page is still handed an empty forecast, which it reports.
                    if (activity != null) {
                        // jsonData stays null, so processData passes an empty string.
                        activity.dataFinishedLoading = true;
                        if (activity.webpageFinishedLoading && activity.uvFinishedLoading) {
                            activity.dataFinishedLoading = false;
                            activity.processData();
                        }
                    }
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    try {
                        if (activity != null) {
                            // Runs on an OkHttp thread; the body is stored whatever the HTTP
                            // status, and any exception while reading it is routed to onFailure.
                            activity.jsonData = response.body().string();
                            activity.dataFinishedLoading = true;
                            if (activity.webpageFinishedLoading && activity.uvFinishedLoading) {
                                activity.dataFinishedLoading = false;
                                activity.processData();
                            }
                        }
                    } catch (final Exception e) {
                        onFailure(call, null);
                    }
                }
            }
        );
    }

    /**
     * Fetches an HTML page and extracts a UV index from it. Every outcome, including failure or a
     * missing cell, marks UV as finished so the forecast is still shown, just without a UV value.
     * If the app instance is missing, processData is called directly with no request made.
     */
    private void getUVIndex(final String url) {
        final GlobalCastApp app = GlobalCastApp.getInstance();
        if (app == null) {
            uvFinishedLoading = false;
            processData();
            return;
        }

        final WeakReference <ForecastView> weakActivity = new WeakReference <> (this);
        final OkHttpClient okHttpClient = app.getOkhttpClient();

        final Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback()
            {
                final ForecastView activity = weakActivity.get();

                @Override
                public void onFailure(final Call call, final IOException e) {
                    if (activity != null) {
                        // A failed UV request still counts as finished so it cannot block the
                        // forecast.
                        activity.uvFinishedLoading = true;
                        if (activity.webpageFinishedLoading && activity.dataFinishedLoading) {
                            activity.uvFinishedLoading = false;
                            activity.processData();
                        }
                    }
                }

                @Override
                public void onResponse(final Call call, final Response response) throws IOException {
                    try {
                        // The UV index is the text of the second right-aligned table cell
                        final String data = response.body().string();
                        // 23 is the length of the cell marker, so start + 23 is the first
                        // character after it. E.g. markers at 100 and 300 with "</td>" at 330 give
                        // the trimmed text of indices 323 to 329. A marker at index 0 counts as
                        // not found, and an empty cell fails end > first_number.
                        final int start = data.indexOf("<td align=right nowrap>");
                        if (start > 0) {
                            final int start2 = data.indexOf("<td align=right nowrap>", start + 23);
                            if (start2 > 0) {
                                final int end = data.indexOf("</td>", start2 + 23);
                                if (end > 0) {
                                    final int first_number = start2 + 23;
                                    if (end > first_number) {
                                        if ((activity != null)) {
                                            activity.uvValue = data.substring(first_number, end).trim();
                                            activity.uvFinishedLoading = true;
                                            if (activity.webpageFinishedLoading && activity.dataFinishedLoading) {
                                                activity.uvFinishedLoading = false;
                                                activity.processData();
                                            }
                                        }
                                    } else {
                                        if (activity != null) {
                                            activity.uvFinishedLoading = true;
                                            if (activity.webpageFinishedLoading && activity.dataFinishedLoading) {
                                                activity.uvFinishedLoading = false;
                                                activity.processData();
                                            }
                                        }
                                    }
                                } else {
                                    if (activity != null) {
                                        activity.uvFinishedLoading = true;
                                        if (activity.webpageFinishedLoading && activity.dataFinishedLoading) {
                                            activity.uvFinishedLoading = false;
                                            activity.processData();
                                        }
                                    }
                                }
                            } else {
                                if (activity != null) {
                                    activity.uvFinishedLoading = true;
                                    if (activity.webpageFinishedLoading && activity.dataFinishedLoading) {
                                        activity.uvFinishedLoading = false;
                                        activity.processData();
                                    }
                                }
                            }
                        } else {
                            if (activity != null) {
                                activity.uvFinishedLoading = true;
                                if (activity.webpageFinishedLoading && activity.dataFinishedLoading) {
                                    activity.uvFinishedLoading = false;
                                    activity.processData();
                                }
                            }
                        }
                    } catch (final Exception e) {
                        // Parsing errors are treated like a network failure.
                        onFailure(call, null);
                    }
                }
            }
        );
    }

    /**
     * Builds the page script and runs it on the UI thread, since callers may be OkHttp threads.
     * Newlines are removed and single quotes turned into double quotes so the JSON fits inside a
     * single-quoted JavaScript string.
     */
    private void processData() {
        String script;
        String data = (jsonData != null) ? jsonData.replace("\n", "").replace("'", "\"") : "";

        if (forecastType == TitleView.CURRENT_CONDITIONS) {
            // The UV value is inserted before the last closing brace without quotes, so it must be
            // numeric to keep the JSON valid; e.g. {"main":{"temp":280}} with "5.2" becomes
            // {"main":{"temp":280},"uvindex":5.2}.
            if ((uvValue != null) && isNumber(uvValue) && !data.equals("")) {
                final int i = data.lastIndexOf("}");
                if (i > 0) {
                    data = data.substring(0, i) + String.format(Locale.US, ",\"uvindex\":%s}", uvValue);
                }
            }
            // Only current conditions also centre the map, using US-locale %f so the decimal
            // separator is a point.
            script = String.format(Locale.US, "javascript:showMap({'lat':%f,'lon':%f});showForecast('%s');",
                    latitude, longitude, data);
        } else {
            script = String.format(Locale.US, "javascript:showForecast('%s');", data);
        }

        runOnUiThread(
            () -> webView.loadUrl(script));
    }

    /**
     * Rejects NaN and Infinity, which parseDouble would accept as text; e.g. "5.2" is true, "n/a"
     * is false.
     */
    private static boolean isNumber(final String value) {
        try {
            final double number = Double.parseDouble(value);
            return !Double.isNaN(number) && !Double.isInfinite(number);
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    /**
     * Writes a debug log line through Logger, then starts the given intent from the activity; a
     * null intent is ignored.
     */
    public static void logAndStartActivity(final ForecastView activity, final Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tordetor/globalcast/ForecastView;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
