/*
 * Plays a satellite image loop in a WebView. It loads the local page goesloop.html while fetching
 * the page at the URL extra with OkHttp, then cuts the image list out of that page's
 * animationImages array. The two jobs finish in either order on different threads, so each sets
 * its volatile flag and calls loadImages only when it sees the other flag already set. loadImages
 * hands the JSON array to the page's loadsatellite function. A failed fetch or parse replaces the
 * page with the NOT_AVAILABLE message.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.applovin.mediation.ads.MaxAdView;

import org.json.JSONArray;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GOESView extends Activity {

	private String images;
	private String baseURL;
	/**
	 * Written on the network thread and on the UI thread; volatile lets each side see the other's
	 * flag.
	 */
	private volatile boolean imagelistLoaded;
	private volatile boolean htmlLoaded;
	private boolean removeAdsPurchased;
	private MaxAdView adView;
	private WebView webView = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences sharedPrefs = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
		// The theme is set before super.onCreate so that it applies to the inflated layout.
		setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webview);

    	setTitle("");

    	Bundle extras = getIntent().getExtras();

    	// With no extras there is no URL, so nothing is fetched and webView and adView stay null;
    	// the null checks in onStart and onDestroy cover this.
    	if(extras == null) 
    		return;
    	baseURL = extras.getString("URL");
    	removeAdsPurchased = sharedPrefs.getBoolean("ADFREE", false) || sharedPrefs.getBoolean("PREMIUM", false);
    	imagelistLoaded = false;
    	htmlLoaded = false;
    	
		adView = findViewById(R.id.ad_view);

		webView = findViewById(R.id.webview);

		class JsObject {
				@JavascriptInterface
				public void finishedLoading() {}
		}
		webView.addJavascriptInterface(new JsObject(), "NOAANOW");

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// JavaScript is required because loadImages calls a function on the loaded page.
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			// Runs on the UI thread once goesloop.html is ready; if the image list arrived first,
			// this is where the images are sent.
			public void onPageFinished(WebView view, final String url) {
				htmlLoaded = true;
				if(imagelistLoaded)
					loadImages();
			}
		});
		webView.loadUrl("file:///android_asset/goesloop.html");

		loadSatellite();
    }
	
    @Override
    protected void onStart() {
    	super.onStart();
    	// Show Applovin ad?
       	if(!removeAdsPurchased) {
       		GlobalCastApp globalCastApp = GlobalCastApp.getInstance();
       		if((globalCastApp != null) && globalCastApp.appLovinSDKInitialized) {
   				if(globalCastApp.interstitialAvailable())
   					globalCastApp.showAd();
   				else if(adView != null)
   					adView.loadAd();
   			}
       	}
    }
    
    @Override
    protected void onDestroy(){
    	if(adView != null)
    		adView.destroy();
        super.onDestroy();
    }

    private void loadSatellite() {
    	GlobalCastApp globalCastApp = GlobalCastApp.getInstance();
    	if(globalCastApp == null)
    		return;
    	OkHttpClient client = globalCastApp.getOkhttpClient();
    	Request request = new Request.Builder()
    			.url(baseURL)
    			.build();
    	WeakReference<GOESView> weakActivity = new WeakReference<>(this);
    	// Callbacks run on an OkHttp worker thread, so every WebView call is posted with
    	// runOnUiThread.
    	client.newCall(request).enqueue(new Callback() {
    		final GOESView activity = weakActivity.get();
    		@Override
    		public void onFailure(Call call, IOException e) {
    			if(activity != null)
    				runOnUiThread(() -> webView.loadDataWithBaseURL("https://www.star.nesdis.noaa.gov", NOT_AVAILABLE, "text/html", "UTF-8", null));
    		}

    		@Override
    		public void onResponse(Call call, Response response) throws IOException {
    			try {
    				String html = response.body().string();
    				// The marker counts only when found past the first character. pos1 then moves
    				// 18 characters, which skips the 17-character marker and one more character,
    				// and the substring ends at the ] of the closing ];.
    				int pos1 = html.indexOf("animationImages =");
    				if(pos1 > 0) {
    					pos1 += 18;
    					int pos2 = html.indexOf("];", pos1);
    					if((pos2 > 0) && (pos2 + 1) > pos1) {
    						images = html.substring(pos1, pos2 + 1);
    						// Strips whitespace and a trailing comma so the text parses as JSON,
    						// e.g. ["a.jpg",\n"b.jpg",] becomes ["a.jpg","b.jpg"]. JSONArray
    						// throws on malformed input, which leads to the unavailable page, and
    						// its toString gives compact JSON for the script call.
    						images = images.replace("\n", "");
    						images = images.replace("\t", "");
    						images = images.replace(" ", "");
    						images = images.replace(",]", "]");
    						images = new JSONArray(images).toString();
    						imagelistLoaded = true;
    						if(htmlLoaded && (activity != null))
    							activity.loadImages();
    					} else if(activity != null)
    						runOnUiThread(() -> webView.loadDataWithBaseURL(null, NOT_AVAILABLE, "text/html", "UTF-8", null));
    				} else {
    					if(activity != null)
    						runOnUiThread(() -> webView.loadDataWithBaseURL(null,NOT_AVAILABLE, "text/html", "UTF-8", null));
    				}
    			} catch (Exception ignored) {
    				if(activity != null)
    					runOnUiThread(() -> webView.loadDataWithBaseURL(null, NOT_AVAILABLE, "text/html", "UTF-8", null));
    			}
    		}
    	});
    }

    private void loadImages() {
    	// images is spliced in as a JavaScript array literal, giving a call such as
    	// loadsatellite(["a.jpg","b.jpg"]).
    	runOnUiThread(() -> webView.evaluateJavascript("loadsatellite(" + images + ");", null));
    }
    
	/**
	 * Message page shown when the fetch fails or no image list can be parsed.
	 */
	private static final String NOT_AVAILABLE = "<!DOCTYPE html><html><head><style type=\"text/css\">body{font-size:100%;line-height:1.25em;background-color:#F9F9F9;}" +
									 			"h2{text-align:center;font-family:\"Droid Sans\",sans-serif;font-weight:bold;font-size:1.25em;color:#4A4A4A;}</style></head>" +
									 			"<body><h2>The Satellite view is currently unavailable.<br />Please try again later.</h2></body></html>";
}
