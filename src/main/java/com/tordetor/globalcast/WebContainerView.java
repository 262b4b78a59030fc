package com.tordetor.globalcast;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.applovin.mediation.ads.MaxAdView;

/**
 * Shows the page or image named by the "URL" extra in a zoomable WebView, with the banner ad.
 */
public class WebContainerView extends Activity {

    private boolean removeAdsPurchased;
    private MaxAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview);

        setTitle("");

        Bundle extras = getIntent().getExtras();

        // Without extras there is no URL, so the view stays empty.
        if(extras == null)
            return;
        SharedPreferences sharedPrefs = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
        removeAdsPurchased = sharedPrefs.getBoolean("ADFREE", false) || sharedPrefs.getBoolean("PREMIUM", false);

        adView = findViewById(R.id.ad_view);

        WebView webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        // Keeps redirects and links inside this view instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(extras.getString("URL"));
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
}
