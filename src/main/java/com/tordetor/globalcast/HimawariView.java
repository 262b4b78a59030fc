/*
 * Shows a satellite imagery page in a WebView. The page is fetched with the app's shared
 * OkHttpClient, its HTML is trimmed and given an injected adjustimage() script, and the result is
 * loaded with the original URL as base. Intent extras supply the URL and whether this is the
 * Himawari nine variant, which picks the loader and turns on rescaling. Two seconds after each
 * page finishes, adjustimage() is run; for the nine variant its returned sizes set the initial
 * zoom. Failures show a built-in notice page coloured for the DARK setting, and onStart shows an
 * interstitial or a banner unless ads are removed.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.applovin.mediation.ads.MaxAdView;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HimawariView extends Activity
{
    private WebView webView = null;
    private String theURL;
    /**
     * Taken from the HIMAWARININE extra; it selects the loader and decides whether adjustimage()'s
     * return value sets the zoom.
     */
    private boolean isHimawariNine;
    private MaxAdView adView;
    private boolean darkModeEnabled;
    /**
     * True when ADFREE or PREMIUM is set; onStart then skips all ad work.
     */
    private boolean removeAdsPurchased;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // DARK is read up front because both loaders use it to choose the notice page colours.
        SharedPreferences settings = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
        darkModeEnabled = settings.getBoolean("DARK", false);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        Bundle extras = getIntent().getExtras();

        // Without extras the activity stays on the bare layout: no URL is read, the WebView is not
        // set up and nothing is fetched.
        if (extras == null)
            return;

        setTitle("");
        theURL = extras.getString("URL");

        isHimawariNine = extras.getBoolean("HIMAWARININE", false);

        removeAdsPurchased = settings.getBoolean("ADFREE",false) || settings.getBoolean("PREMIUM",false);

        adView = findViewById(R.id.ad_view);

        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // JavaScript has to be on for evaluateJavascript to reach the injected adjustimage()
        // function.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            // Fires after every finished load, both the local loading page and the rewritten
            // fetched page.
            @Override
            public void onPageFinished(final WebView view, String url)
            {
                // Wait a moment so the image has loaded before it is scaled
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        view.evaluateJavascript("adjustimage()", new ValueCallback<String>()
                        {
                            @Override
                            public void onReceiveValue(String value)
                            {
                                // evaluateJavascript delivers the script's return value as a JSON
                                // string. Only the nine variant's adjustimage() returns the size
                                // object parsed here.
                                if (value != null && isHimawariNine)
                                {
                                    JSONObject obj = null;
                                    double height = 0;
                                    double width = 0;
                                    double imageheight = 0;
                                    double imagewidth = 0;
                                    int scaleFactor = 0;

                                    try
                                    {
                                        obj = new JSONObject( value );
                                        height = obj.getDouble("windowheight");
                                        width = obj.getDouble("windowwidth");
                                        imageheight = obj.getDouble("imageheight");
                                        imagewidth = obj.getDouble("imagewidth");

                                        // Picks a zoom percentage from the window and image sizes.
                                        // A 2000 px tall, 1000 px wide window over an 800 px tall
                                        // image gives 2000*100/800 = 250, so the page opens at
                                        // 250%. A 600 by 1080 px window over a 540 px wide image
                                        // fails the first test and gives 1080*100/540 = 200.
                                        if (height > width && height > imageheight)
                                            scaleFactor = (int) ((height * 100)/ imageheight);
                                        else if (width > imagewidth)
                                            scaleFactor = (int) ((width * 100)/  imagewidth);
                                        else
                                            scaleFactor = 0;

                                        view.setInitialScale(scaleFactor);
                                    }
                                    catch (JSONException ignored) { }
                                }
                            }
}    );
                    }
                }, 2000);

            }
        });

        // Load initial page while the image is being loaded
        webView.loadUrl("file:///android_asset/loading.html");

        // The two loaders differ only in how they rewrite the fetched HTML and in what their
        // injected adjustimage() does.
        if (isHimawariNine)
            loadHimawariNinePage();
        else
            loadHimawariEightPage();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Ads are decided on every start, so coming back to this screen repeats the check.
        if (!removeAdsPurchased)
        {
            GlobalCastApp instance = GlobalCastApp.getInstance();

            // Nothing ad-related happens until the application's SDK callback has set the flag.
            if (instance != null && instance.appLovinSDKInitialized)
            {
                // An interstitial takes priority. The banner loads only when no interstitial is
                // ready or one has already been shown.
                if (instance.interstitialAvailable())
                    instance.showAd();
                else
                    adView.loadAd();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // adView is assigned only after the extras check, so it can still be null here.
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    private void loadHimawariEightPage()
    {
        final GlobalCastApp instance = GlobalCastApp.getInstance();

        if (instance == null)
            return;

        OkHttpClient okhttpClient = instance.getOkhttpClient();
        // The notice page swaps this grey pair: a dark background with light text in dark mode,
        // and the reverse otherwise.
        final String backgroundColor = darkModeEnabled ? "#4A4A4A" : "#F9F9F9";
        final String textColor = darkModeEnabled ? "#F9F9F9" : "#4A4A4A";
        final WeakReference<HimawariView> weakActivity = new WeakReference<>(this);

        okhttpClient.newCall(new Request.Builder().url(theURL).build()).enqueue( new Callback()
        {
            // The activity is looked up once, when the callback object is built on the calling
            // thread. Every later null check tests that snapshot.
            final HimawariView activity = weakActivity.get();

            public void onFailure(Call call, IOException e)
            {
                if (activity != null)
                {
                    // OkHttp runs these callbacks off the main thread, so WebView updates are
                    // posted to the UI thread.
                    runOnUiThread(() ->
                    {
                        final String html =
                                "<!DOCTYPE html><html><head><style type=\"text/css\">body{font-size:100%;line-height:1.25em;" +
                                        "background-color:" + backgroundColor + ";}h2{text-align:center;font-family:\"Droid Sans\",sans-serif;" +
                                        "font-weight:bold;font-size:1.25em;color:" + textColor + ";}</style></head><body><h2>The Satellite view is currently unavailable.<br />" +
                                        "Please try again later.</h2></body></html>";
                        // Loads the notice with the remote site as base URL, while the catch path
                        // below passes none.
                        webView.loadDataWithBaseURL("https://www.star.nesdis.noaa.gov", html, "text/html", "UTF-8", null);
                    }    );
                }
            }

            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    // An error status shows the fallback page below, not the error page.
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    // Inject a script that removes the experimental product disclaimer
                    final String newContent = response.body().string().replace("</body>", "<script>function adjustimage(){const warnelement = document.getElementById(\"experimentalProductDisclaimer\");" +
                             "warnelement.remove();}</script></body>");

                    // In this variant adjustimage() only removes the disclaimer element when the
                    // delayed call runs. Its return value is not used for zoom because
                    // isHimawariNine is false.
                    if (activity != null)
                    {
                        // The fetched address is the base URL, so relative images and scripts in
                        // the page resolve against the original site.
                        runOnUiThread(() -> activity.webView.loadDataWithBaseURL(theURL, newContent, "text/html", "UTF-8", null));
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the status check, reading the body or the rewrite lands
                    // here and shows the notice with no base URL.
                    if (activity != null)
                    {
                        runOnUiThread(() ->
                        {
                            String localCopy =
                                    "<!DOCTYPE html><html><head><style type=\"text/css\">body{font-size:100%;line-height:1.25em;" +
                                            "background-color:" + backgroundColor + ";}h2{text-align:center;font-family:\"Droid Sans\",sans-serif;" +
                                            "font-weight:bold;font-size:1.25em;color:" + textColor + ";}</style></head><body><h2>The Satellite view is currently unavailable.<br />" +
                                            "Please try again later.</h2></body></html>";
                            activity.webView.loadDataWithBaseURL(null, localCopy, "text/html", "UTF-8", null);
                        }    );
                    }
                }
            }
        } );
    }

    private void loadHimawariNinePage()
    {
        final GlobalCastApp instance = GlobalCastApp.getInstance();

        if (instance == null)
            return;

        OkHttpClient okhttpClient = instance.getOkhttpClient();
        final String backgroundColor = darkModeEnabled ? "#4A4A4A" : "#F9F9F9";
        final String textColor = darkModeEnabled ? "#F9F9F9" : "#4A4A4A";
        final WeakReference<HimawariView> weakActivity = new WeakReference<>(this);

        okhttpClient.newCall(new Request.Builder().url(theURL).build()).enqueue( new Callback() {
            final HimawariView activity = weakActivity.get();

            public void onFailure(Call call, IOException e) {
                if (activity != null)
                {
                    runOnUiThread(() -> {
                        final String html =
                                "<!DOCTYPE html><html><head><style type=\"text/css\">body{font-size:100%;line-height:1.25em;" +
                                        "background-color:" + backgroundColor + ";}h2{text-align:center;font-family:\"Droid Sans\",sans-serif;" +
                                        "font-weight:bold;font-size:1.25em;color:" + textColor + ";}</style></head><body><h2>The Satellite view is currently unavailable.<br />" +
                                        "Please try again later.</h2></body></html>";
                        // Same notice and base URL as the other loader's failure path.
                        webView.loadDataWithBaseURL("https://www.star.nesdis.noaa.gov", html, "text/html", "UTF-8", null);
                    }    );
                }
            }

            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    // Reads the whole body into memory; every trimming step below works on this
                    // string.
                    String localCopy = response.body().string();

                    int indexOfH1 = localCopy.indexOf("<h1>");

                    // Requires a position above 0, so a heading at the very start of the text is
                    // left in place.
                    if (indexOfH1 > 0)
                    {
                        int indexOfClosingH1 = localCopy.indexOf("</h1>",indexOfH1);

                        if (indexOfClosingH1 > 0)
                        {
                            // The +5 covers the length of "</h1>", so the closing tag is cut too.
                            // For "a<h1>X</h1>b" the indexes are 1 and 6, the cut is substring(1,
                            // 11) = "<h1>X</h1>", and replace leaves "ab", removing every
                            // identical copy of that block.
                            String textToCut = localCopy.substring(indexOfH1, indexOfClosingH1 + 5);
                            localCopy = localCopy.replace(textToCut, "");
                        }
                    }

                    // Remove all the content after the form ending
                    int endTagIndex = localCopy.indexOf("</form>");

                    // The cut ends at endTagIndex + 7, the length of "</form>", so the first
                    // closing form tag is kept and everything after it is dropped. That leaves
                    // exactly one "</form>" for the replace below. Without a match past index 0
                    // nothing is loaded and the loading page stays.
                    if (endTagIndex > 0)
                    {
                        // Cut the page off after the form
                        String anchoredContent = localCopy.substring(0, endTagIndex + 7);
                        // Inject a script that removes the controls and reports the window and image sizes
                        final String newContent = anchoredContent.replace( "</form>", "</form>" +
                                "<script>function adjustimage(){" +
                                "const element = document.getElementById(\"controlsContainer\");" +
                                "element.remove(); " +
                                "var imageElementHeight = document.getElementById(\"jsaniContainer\").offsetHeight; " +
                                "var imageElementWidth = document.getElementById(\"jsaniContainer\").offsetWidth;" +
                                "return {\"imageheight\":imageElementHeight, \"imagewidth\":imageElementWidth,\"windowheight\":window.innerHeight,\"windowwidth\":window.innerWidth};" +
                                "}</script>"+
                                "</body></html>");

                        // The keys of the returned object match those read in onReceiveValue. The
                        // appended closing body and html tags stand in for the markup cut away
                        // after the form.
                        if (activity != null)
                        {
                            // The base URL is the fetched address, so relative resources in the
                            // trimmed page still resolve.
                            runOnUiThread(() -> activity.webView.loadDataWithBaseURL(theURL, newContent, "text/html", "UTF-8", null));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception while reading or rewriting the body shows the notice page
                    // without a base URL.
                    if (activity != null)
                    {
                        runOnUiThread(() -> {
                            String localCopy =
                                    "<!DOCTYPE html><html><head><style type=\"text/css\">body{font-size:100%;line-height:1.25em;" +
                                            "background-color:" + backgroundColor + ";}h2{text-align:center;font-family:\"Droid Sans\",sans-serif;" +
                                            "font-weight:bold;font-size:1.25em;color:" + textColor + ";}</style></head><body><h2>The Satellite view is currently unavailable.<br />" +
                                            "Please try again later.</h2></body></html>";
                            activity.webView.loadDataWithBaseURL(null, localCopy, "text/html", "UTF-8", null);
                        }    );
                    }
                }
            }
        } );
    }
}
