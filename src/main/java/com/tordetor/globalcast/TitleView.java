/*
 * Runs the app's main menu screen: a list of forecast, satellite and location rows, plus the
 * ad-free subscription, ad consent and location-permission handling around it. onCreate checks
 * connectivity, picks Amazon IAP or Google Play Billing by which store app resolves, reads state
 * from the shared preferences file, and starts the consent and location prompts. onStart and
 * onResume then refresh the open count, title, ads and purchase state on each return. Purchase
 * results from either store write PREMIUM and ADFREE flags into that preferences file and
 * invalidate the options menu, whose onPrepareOptionsMenu rereads those flags. A granted location
 * permission sends the last known fix through an address service back to UpdateAddress, which
 * saves it as location slot 0.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves both as the row click listener for the adapter and as the Play Billing purchases
 * listener, so purchase-flow results arrive in onPurchasesUpdated.
 */
public class TitleView extends Activity implements TitleRecyclerViewAdapter.ItemClickListener, PurchasesUpdatedListener {
    /**
     * Name of the preferences file shared by every method here; it holds the open count, consent,
     * the AQUA choice, the PREMIUM and ADFREE flags and per-location keys with an index suffix,
     * such as TOWN0 or LATITUDE0.
     */
    public static final String PREFS_FILE = "PrefsFile";


    /**
     * Static, so it keeps its value across recreations of the activity; each onCreate sets it, and
     * onPrepareOptionsMenu uses it to enable or disable the privacy item.
     */
    private static boolean isOnline;
    /**
     * Launch count from TIMESOPENED; onCreate and onStart each read it and store it plus one, so a
     * fresh launch raises the stored count by two, and onResume compares the last value read
     * against 15.
     */
    private int numTimesOpened;
    /**
     * Values passed as the FORECAST extra to ForecastView for list positions 0, 1 and 2.
     */
    public static final int CURRENT_CONDITIONS = 1;
    public static final int HOURLY_FORECAST = 2;
    public static final int DAILY_FORECAST = 3;
    /**
     * The what code UpdateAddress accepts; messages with any other code are ignored.
     */
    public static final int ADDRESS_MESSAGE = 67;
    /**
     * Row titles indexed by adapter position, the same position onItemClick switches on: 0 to 2
     * forecasts, 3 local satellite, 4 wide satellite, 5 locations; order must stay in step with
     * IMAGES and that switch.
     */
    private static final int[] TITLES = new int[]{
            R.string.current_conds,
            R.string.hourly_forecast,
            R.string.daily_forecast,
            R.string.local_satellite,
            R.string.wide_satellite,
            R.string.locations
    };
    /**
     * Row icons, parallel to TITLES and of equal length.
     */
    private static final int[] IMAGES = new int[]{
            R.drawable.weather,
            R.drawable.weather2,
            R.drawable.weather3,
            R.drawable.satellite,
            R.drawable.satellite,
            R.drawable.pin2
    };
    private TitleRecyclerViewAdapter mRecyclerAdapter;
    private boolean useAqua;
    private static final int REQUEST_LOCATION_PERMISSION = 231;
    private boolean disableApp;
    private MaxAdView adView;
    /**
     * Ad-free state as last computed; onPrepareOptionsMenu overwrites it from the ADFREE and
     * PREMIUM preferences each time the menu is prepared, and the store callbacks set it as
     * results arrive.
     */
    private boolean isAdFree = false;
    private boolean premiumPurchased = false;
    /**
     * Read once in onCreate from ADFREE or PREMIUM; it gates consent gathering and ad display in
     * onStart, and none of the purchase callbacks below change it.
     */
    private boolean removeAdsPurchased;
    /**
     * Set in onCreate only when online; offline both store flags stay false, which also removes
     * the subscribe item from the menu.
     */
    private boolean isPlayStoreAvailable;
    private boolean isAmazonStoreAvailable;
    private BillingClient mBillingClient;
    /**
     * Play product details keyed by product id, filled by queryProductDetails;
     * onPrepareOptionsMenu treats the subscription id being present as the product being ready to
     * buy.
     */
    private final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    /**
     * Product id of the one-time ad-free purchase, matched in the INAPP query and in
     * onPurchasesUpdated.
     */
    private static final String SKU_ADFREE = "adfree";
    /**
     * Subscription product id used for Play product details, the Play purchase flow, the Play
     * subscriptions link, the Amazon purchase call and Amazon receipt matching.
     */
    private static final String REMOVE_ADS_SKU = "com.tordetor.globalcast.iap.removeads"; //In App Subscription
    private static final String REMOVE_ADS_SKU_AMAZON = "com.tordetor.globalcast.iap.removeads.quarterly"; //Amazon version of the subscription

    /**
     * True only between a successful billing setup and a disconnect, a failed setup or onDestroy;
     * onResume and showSubscriptionOption check it before any Play query or purchase.
     */
    private boolean mIsGooglePurchaseConnected = false;
    /**
     * Allows a single delayed reconnect per activity instance; no method here resets it, so after
     * the one retry further failures leave billing disconnected until the activity is created
     * again.
     */
    private boolean retriedBillingConnection = false;
    /**
     * True makes the first Amazon purchase-updates request after onCreate ask for the full receipt
     * history; onResume clears it so later resumes request only changes.
     */
    private boolean checkAmazonPurchaseReceipts = true;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Set only inside the consent callback, which exists only when googleMobileAdsConsentManager
     * was created, so the privacy menu branch can use the manager whenever this is true.
     */
    private boolean isPrivacyOptionsRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the row list first so the screen has content even when the offline dialog below
        // returns early.
        super.onCreate(savedInstanceState);

        //Basic layout
        setContentView(R.layout.title_view);

        checkAmazonPurchaseReceipts = true;
        adView = findViewById(R.id.ad_view);

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Rows come from TITLES and IMAGES; taps come back to onItemClick with the row position.
        mRecyclerAdapter = new TitleRecyclerViewAdapter(this, TITLES, IMAGES);
        mRecyclerAdapter.setClickListener(this);
        recyclerView.setAdapter(mRecyclerAdapter);
        isOnline = isOnline(this);
        // Offline: show an error dialog and return before store detection, preference reading and
        // location setup, so the store flags and removeAdsPurchased keep their false defaults.
        if (!isOnline) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.error_title);
            dialog.setMessage(getResources().getString(R.string.error_message));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_positive),
                    (dialog1, which) -> {});
            dialog.show();
            return;
        }

        isPlayStoreAvailable = hasGooglePlayMarket(getApplicationContext());
        isAmazonStoreAvailable = hasAmazonAppStore(getApplicationContext());
        boolean foundGooglePlayServices = false;
        // Play services presence later decides whether a location comes from a permission prompt
        // and fused location, or from the manual location list.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS) {
            foundGooglePlayServices = true;
        }
        // Amazon wins when both stores resolve, so only one billing path runs per instance;
        // Firebase Analytics is started only on the Play path.
        if (isAmazonStoreAvailable) {
            PurchasingService.registerListener(this, amazonpurchasingListener);
        }
        else if(isPlayStoreAvailable){
            startBillingConnection();
            FirebaseAnalytics.getInstance(this);
        }

        // Get stuff from preferences that we can access during onCreate()
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        // Reads the count and stores it plus one; apply writes asynchronously, which is enough
        // since the new value is only read in later lifecycle calls.
        numTimesOpened = prefs.getInt("TIMESOPENED", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("TIMESOPENED", numTimesOpened + 1);
        prefsEditor.apply();
        disableApp = !prefs.getBoolean("gdpr", false);
        useAqua = prefs.getBoolean("AQUA",false);
        premiumPurchased = prefs.getBoolean("PREMIUM",false);
        // A PREMIUM subscription counts as ad-free, so either flag skips consent gathering and
        // ads.
        removeAdsPurchased = (prefs.getBoolean("ADFREE", false) || premiumPurchased);
        // -1 means no saved location; every location prompt below runs only in that case.
        final int locationNum = prefs.getInt("LOCATIONNUM",-1);
        // Effectively final copy so the consent lambda can capture it.
        final boolean playServicesFlag = foundGooglePlayServices;
        if (!removeAdsPurchased) {

            //GDPR
            googleMobileAdsConsentManager = new GoogleMobileAdsConsentManager(this);
            // Consent from a previous session is handled once, below, and not again by the callback.
            final boolean consentGivenBefore = googleMobileAdsConsentManager.canRequestAds();
            googleMobileAdsConsentManager
                    .gatherConsent(
                            consentError -> {
                                // Stores the manager's answer in isPrivacyOptionsRequired and
                                // tests it; when true the menu is rebuilt on the UI thread so the
                                // privacy item shows the options title.
                                if(isPrivacyOptionsRequired = googleMobileAdsConsentManager.isPrivacyOptionsRequired()){
                                    runOnUiThread(this::invalidateOptionsMenu);
                                }
                                // Only first-time consent triggers the location prompt here; when
                                // consent came from a previous session the block after
                                // gatherConsent has already prompted, so the prompt appears once.
                                if (locationNum < 0 && !consentGivenBefore) {
                                    runOnUiThread(() -> {
                                        if (playServicesFlag) {
                                            // The permission request is skipped if already
                                            // granted; its result arrives in
                                            // onRequestPermissionsResult.
                                            if (ContextCompat.checkSelfPermission(
                                                    getApplicationContext(),
                                                    android.Manifest.permission.ACCESS_FINE_LOCATION
                                            ) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                                            }
                                        } else {
                                            Intent intent = new Intent(this, LocationListView.class);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            });

            // Consent obtained in a previous session may already allow requesting ads.
            if (consentGivenBefore && locationNum < 0) {
                // Same prompt as in the callback, run at once because earlier consent needs no
                // waiting.
                if (foundGooglePlayServices) {
                    if (ContextCompat.checkSelfPermission(
                            getApplicationContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                    }
                } else {
                    Intent intent = new Intent(this, LocationListView.class);
                    startActivity(intent);
                }
            }
        }
        else if(locationNum<0) {
            if (foundGooglePlayServices) {
                if (ContextCompat.checkSelfPermission(
                        getApplicationContext(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                }
            } else {
                Intent intent = new Intent(this, LocationListView.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStart() {
        // Runs on every return to the foreground: counts another open, shows the saved town as
        // title and shows ads for users who are not ad-free.
        super.onStart();
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE,MODE_PRIVATE);
        numTimesOpened = prefs.getInt("TIMESOPENED",0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("TIMESOPENED",numTimesOpened+1);
        prefsEditor.apply();
        int locationNum = prefs.getInt("LOCATIONNUM",-1);
        // With no saved location the key becomes TOWN-1; an empty result leaves the title
        // unchanged.
        String storedText = prefs.getString("TOWN"+(locationNum),"");
        if(!storedText.equals(""))setTitle(storedText);
        if(!removeAdsPurchased) {
            GlobalCastApp context = GlobalCastApp.getInstance();
            // Ads run only once the application reports the ad SDK initialized; an available
            // interstitial is shown instead of loading the banner.
            if(context!=null &&context.appLovinSDKInitialized) {
                if(context.interstitialAvailable()) context.showAd();
                else adView.loadAd();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Amazon path, every resume: user data, receipts and product data; the first call after
        // onCreate passes true for the full receipt history, later calls false.
        if(isAmazonStoreAvailable) {
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(checkAmazonPurchaseReceipts);
            Set<String> productSkus = new HashSet<>(1);
            productSkus.add(REMOVE_ADS_SKU);
            PurchasingService.getProductData(productSkus);
            checkAmazonPurchaseReceipts = false;
        }
        else if(mIsGooglePurchaseConnected){
            // Play path only when connected; a resume before setup completes relies on the queries
            // startBillingConnection runs after setup.
            queryGooglePurchases();
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE,MODE_PRIVATE);
        // Review prompt runs when it has not run before and the count read in onStart exceeds 15;
        // that value is from before onStart's increment, so a stored 16 qualifies.
        if(!prefs.getBoolean("REVIEWREQUESTED", false) && numTimesOpened > 15){
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> reviewFlow = reviewManager.requestReviewFlow();
            reviewFlow.addOnCompleteListener(request -> {
                if(request.isSuccessful()){
                    ReviewInfo reviewInfo = request.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                    // The flag is set when the review flow completes, whatever its outcome, since
                    // the review API does not report whether a dialog appeared; if requesting the
                    // flow fails, the flag stays unset and the next resume asks again.
                    flow.addOnCompleteListener(task->{
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("REVIEWREQUESTED", true);
                        editor.apply();
                    });
                }
            });
        }
    }
    //To prevent memory leaks, make sure to disconnect the client in the activity’s onDestroy() method
    @Override
    public void onDestroy() {
        // Ends the billing connection and clears the connected flag so onResume and the menu code
        // stop issuing Play calls on this client.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mIsGooglePurchaseConnected = false;
            mBillingClient = null;
        }
        // adView can be null only if the layout lacks the view; otherwise the banner is released
        // here.
        if(adView!=null) adView.destroy();
        super.onDestroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_LOCATION_PERMISSION) {
            // Empty grantResults happens when the request was interrupted; it is handled like a
            // denial.
            if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                // Granted: ask for the last known fix; a null location ends the flow here with
                // nothing saved.
                LocationServices.getFusedLocationProviderClient(this)
                        .getLastLocation().addOnSuccessListener(this, location -> {
                            if (location != null) {
                                // Address lookup runs in FetchAddressIntentService; its result
                                // reaches UpdateAddress through the receiver, which is tied to
                                // this activity.
                                Intent intent = new Intent(this, FetchAddressIntentService.class);
                                AddressResultReceiver addressResultReceiver = new AddressResultReceiver(new UpdateAddress(this));
                                intent.putExtra(FetchAddressIntentService.RECEIVER, addressResultReceiver);
                                intent.putExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA, location);
                                startService(intent);
                            }
                        });
            }
            else{
                SharedPreferences prefs = getSharedPreferences(PREFS_FILE,MODE_PRIVATE);
                int locationNumber = prefs.getInt("LOCATIONNUM",-1);
                // Denied: open the manual location list, but only when no location has been saved
                // yet.
                if(locationNumber<0) {
                    Intent intent = new Intent(this, LocationListView.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Handler that receives the looked-up address; holding the activity only weakly lets a
     * finished activity be collected while a lookup is pending, and then the message is dropped.
     */
    public static class UpdateAddress extends Handler {
        private final WeakReference<TitleView> titleViewWeakReference;
        public UpdateAddress(TitleView titleView) {
            titleViewWeakReference = new WeakReference<>(titleView);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            TitleView titleView = titleViewWeakReference.get();
            if((titleView!=null)&&(inputMessage.what == ADDRESS_MESSAGE)) {
                LocationObject place = (LocationObject)inputMessage.obj;
                if(place!=null) {
                    // A non-null result becomes location slot 0: its image is created, LOCATIONNUM
                    // is set to 0 and the object is saved under index 0.
                    place.createLocationImage(titleView);
                    SharedPreferences prefs = titleView.getSharedPreferences(PREFS_FILE,MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putInt("LOCATIONNUM",0);
                    prefsEditor.apply();
                    place.saveLocationObject(titleView,prefs,0);
                }
                else {
                    // A null result means no address was found, so the user picks a location by
                    // hand.
                    Intent intent = new Intent(titleView, LocationListView.class);
                    titleView.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE,MODE_PRIVATE);
        int locationNum = prefs.getInt("LOCATIONNUM", -1);
        // Positions 0 to 4 need a saved location; with LOCATIONNUM at -1 they show an error
        // dialog, while position 5, the location list, always opens.
        if((position<5)&&(locationNum<0)) {
            // Skips the dialog when the activity is already destroyed, since showing it then would
            // fail.
            if(!isDestroyed()) {
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle(R.string.error);
                dialog.setMessage(getResources().getString(R.string.no_locations));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog1, which) -> {
                        });
                dialog.show();
            }
            return;
        }
        switch(position){
            case 0:
                intent = new Intent(this, ForecastView.class);
                intent.putExtra("FORECAST", CURRENT_CONDITIONS);
                break;
            case 1:
                intent = new Intent(this, ForecastView.class);
                intent.putExtra("FORECAST",HOURLY_FORECAST);
                break;
            case 2:
                intent = new Intent(this, ForecastView.class);
                intent.putExtra("FORECAST",DAILY_FORECAST);
                break;
            case 3:
                intent = new Intent(this, GIBSView.class);
                break;
            case 4:
                // Wide satellite: picks a viewer class and loop address from the saved location;
                // checks run in order and the first match wins, country and state codes before
                // coordinate boxes. The defaults 90 and 180 fail every box, so missing coordinates
                // end at the full-disk image.
                double latitude = prefs.getFloat(("LATITUDE"+locationNum),90f);
                double longitude = prefs.getFloat(("LONGITUDE"+locationNum),180f);
                String country = prefs.getString(("COUNTRY"+locationNum),"");
                String state = prefs.getString(("STATE"+locationNum),"");
                Bundle bundle = new Bundle();
                // Country and state codes come from the saved location object and take priority
                // over its coordinates.
                if(country.equals("MX")) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G16&sector=mex&band=14&length=24");
                }
                else if(country.equals("CA")) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G16&sector=can&band=14&length=24");
                }
                else if(country.equals("BZ")||country.equals("CR")||country.equals("GT")||country.equals("HN")||country.equals("NI")||country.equals("PA")) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G16&sector=cam&band=14&length=24");
                }
                else if(country.equals("US") && state.equals("AK")) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G17&sector=ak&band=14&length=24");
                }
                else if(country.equals("US") && (state.equals("CA")||state.equals("WA")||state.equals("OR")||state.equals("NV")||state.equals("ID"))) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G17&sector=wus&band=14&length=24");
                }
                else if((latitude>15)&&(latitude<50)&&(longitude<-60)&&(longitude>-125)){
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/conus_band.php?sat=G16&band=14&length=24");
                }
                else if((latitude>20)&&(latitude<60)&&(longitude<170)&&(longitude>110)){
                    intent = new Intent(this, SatelliteView.class);
                    bundle.putString("URL","https://www.ssd.noaa.gov/jma/nwpac/");
                }
                else if((latitude>20)&&(latitude<60)&&(longitude<20)&&(longitude>-20)){
                    intent = new Intent(this, SatelliteView.class);
                    bundle.putString("URL","https://www.ssd.noaa.gov/eumet/neatl/");
                }
                else if((latitude>-15)&&(longitude< -30)&&(longitude>-125)) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G16&sector=nsa&band=14&length=24");
                }
                else if((latitude>10)&&(latitude<25)&&(longitude<-150)&&(longitude>-160)) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G18&sector=tpw&band=14&length=24");
                }
                else if((longitude<-30)&&(longitude>-125)) {
                    intent = new Intent(this, GOESView.class);
                    bundle.putString("URL","https://www.star.nesdis.noaa.gov/GOES/sector_band.php?sat=G16&sector=ssa&band=14&length=24");
                }
                else if((latitude<-10)&&(longitude>110)) {
                    intent = new Intent(this, HimawariView.class);
                    bundle.putString("URL","https://rammb.cira.colostate.edu/ramsdis/online/loop.asp?data_folder=himawari-8/himawari-8_band_13_sector_04&width=1020&height=720&number_of_images_to_display=24");
                    bundle.putBoolean("HIMAWARININE",false);
                }
                else if((longitude>70)&&(longitude<95)) {
                    intent = new Intent(this, HimawariView.class);
                    bundle.putString("URL","https://rammb.cira.colostate.edu/ramsdis/online/loop.asp?data_folder=himawari-8/bangladesh_band_10&width=1020&height=720&number_of_images_to_display=24");
                    bundle.putBoolean("HIMAWARININE",false);
                }
                else {
                    intent = new Intent(this, WebContainerView.class);
                    bundle.putString("URL","https://www.goes.noaa.gov/FULLDISK/GMIR.JPG");
                }

                // Every branch above sets intent, so putExtras never sees null.
                intent.putExtras(bundle);
                break;
            case 5:
                intent = new Intent(this, LocationListView.class);
                break;
            default:
                break;
        }
        // Only positions outside 0 to 5 leave intent null, and then nothing starts.
        if(intent!=null)startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Store presence is fixed per instance, so items for missing stores are removed once here;
        // per-display state is left to onPrepareOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.title_view, menu);
        if(!isPlayStoreAvailable&&!isAmazonStoreAvailable){
            menu.removeItem(R.id.adfree);
        }
        if(!isPlayStoreAvailable){
            menu.removeItem(R.id.cancel_sub);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        result = super.onPrepareOptionsMenu(menu);

        // Ready when Play details for the subscription have arrived, or always on Amazon, whose
        // purchase call needs no details here.
        boolean productReady = (isPlayStoreAvailable&&mProductDetailsMap.containsKey((REMOVE_ADS_SKU)))||isAmazonStoreAvailable;

        // Query purchase history from shared preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        // Recomputed from preferences each time, so flags written by any store callback show up
        // after the menu is invalidated.
        isAdFree = prefs.getBoolean("ADFREE", false)||prefs.getBoolean("PREMIUM", false);

        if (result) {
            MenuItem theItem = menu.findItem(R.id.adfree);
            if (theItem != null) {
                if(isPlayStoreAvailable) {
                    if (productReady) {
                        // Set checked items
                        theItem.setChecked(isAdFree);
                        // Disable ADFREE menu item if already purchased.
                        // Or enable it if there are no information about the purchase from shared preferences.
                        theItem.setEnabled(!isAdFree);
                    } else { // There is an error loading.
                        // Retry to start connecting again.
                        startBillingConnection();
                        theItem.setEnabled(false);
                    }
                }
                else{
                    // Amazon path: the item is enabled whenever not ad-free.
                    theItem.setChecked(isAdFree);
                    // Disable ADFREE menu item if already purchased.
                    // Or enable it if there are no information about the purchase from shared preferences.
                    theItem.setEnabled(!isAdFree);
                }

            }
            MenuItem privacy = menu.findItem(R.id.privacy);
            // Title switches between privacy options and policy depending on the consent result;
            // offline the item is disabled.
            if(isPrivacyOptionsRequired) privacy.setTitle(R.string.privacy_options);
            else privacy.setTitle(R.string.privacy_policy);
            privacy.setEnabled(isOnline);
            // Aqua and Terra act as a pair; exactly one shows checked.
            menu.findItem(R.id.aqua).setChecked(useAqua);
            menu.findItem(R.id.terra).setChecked(!useAqua);
            // The cancel-subscription item is removed for users who are not ad-free.
            if((menu.findItem(R.id.cancel_sub)!= null)&&(!isAdFree)) menu.removeItem(R.id.cancel_sub);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        SharedPreferences pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Items are told apart by the order value set for each menu item, not by id.
        switch (item.getOrder()) {
            case 100: //AQUA or Terra
                // Both Aqua and Terra share order 100, so the title text decides which one was
                // picked.
                if(item.getTitle().equals(getString(R.string.aqua))) {
                    useAqua = true;
                    editor.putBoolean("AQUA",true);
                    editor.apply();
                }
                else {
                    useAqua = false;
                    editor.putBoolean("AQUA",false);
                    editor.apply();
                }
                return true;
            case 102: //Subscribe
                showSubscriptionOption();
                return true;
            case 103: //Privacy Policy
                if(isPrivacyOptionsRequired){
                    // Shows the consent form; any form error is shown in a short toast.
                    googleMobileAdsConsentManager.showPrivacyOptionsForm(this, formError -> {
                        if(formError!=null){
                            Toast.makeText(this,formError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else{
                    // A chooser lets the user pick the app; any exception, such as no app to open
                    // the link, is ignored.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://www.weatherapp.example/privacy/privacy_policy.html"));
                        startActivity(Intent.createChooser(intent, "Open with..."));
                    }catch(Exception e){
                        //nothing right now
                    }
                }

                return true;
            case 104: //View Subscriptions
                // Opens the Play subscription management page for this package and the
                // subscription id, pinned to the Play Store app.
                Intent intentMS = new Intent(Intent.ACTION_VIEW);
                intentMS.setData(Uri.parse("http://play.google.com/store/account/subscriptions?package=com.tordetor.globalcast&sku="+REMOVE_ADS_SKU));
                intentMS.setPackage("com.android.vending");
                startActivity(intentMS);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Resolves a view intent with the Amazon store URI scheme and returns true if any handler's
     * package name contains the Amazon Appstore package; no handlers means false.
     */
    private static boolean hasAmazonAppStore(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("amzn://apps/android?s=amazon"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info: list) {
            if(info.activityInfo.packageName.contains("com.amazon.venezia")){
                return true;
            }
        }
        return false;
    }

    /**
     * Same test for Play: resolves a sample market search URI and looks for the Play Store package
     * among the handlers.
     */
    private static boolean hasGooglePlayMarket(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info: list) {
            if(info.activityInfo.packageName.contains("com.android.vending")){
                return true;
            }
        }
        return false;
    }

    /**
     * No active network gives null and counts as offline; otherwise the network must be both
     * available and connected.
     */
    private static boolean isOnline(final Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
    }

    // Request AD FREE SUBSCRIPTION to either Amazon or Play Store..
    private void showSubscriptionOption() {

        // Amazon: start the purchase directly; the result arrives in onPurchaseResponse.
        if (isAmazonStoreAvailable) {

            PurchasingService.purchase(REMOVE_ADS_SKU);

        } else if(mIsGooglePurchaseConnected) {

            // Null when details have not arrived; the dialog still shows, but with the fallback
            // title and no offer token.
            ProductDetails details = mProductDetailsMap.get(REMOVE_ADS_SKU);

            //Get Token of subscription
            String offerToken = null;
            String title = null;
            if (details != null) {
                // Takes the first non-null offer: its token is kept for the flow, and its first
                // non-null pricing phase builds a title of subscribe_title, formatted price and
                // the quarterly string, joined by spaces.
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = details.getSubscriptionOfferDetails();
                if (offerDetails != null) {
                    for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                        if (offer != null) {
                            offerToken = offer.getOfferToken();
                            ProductDetails.PricingPhases phases = offer.getPricingPhases();
                            List<ProductDetails.PricingPhase> pricingPhaseList = phases.getPricingPhaseList();
                            for (ProductDetails.PricingPhase phase : pricingPhaseList) {
                                if (phase != null) {
                                    title = getString(R.string.subscribe_title) + " " + phase.getFormattedPrice() + " " + getString(R.string.quarterly);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            if (title == null) title = getString(R.string.ad_free);
            // Effectively final copy for the button lambda.
            final String selectedOfferToken = offerToken;
            // Neutral button opens the privacy policy, the negative slot carries subscribe, and
            // the positive slot, labelled with dialog_negative, only dismisses.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(R.string.subscribe_message)
                    .setNeutralButton(R.string.privacy_policy,
                            (dialog1, which) -> {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("https://www.weatherapp.example/privacy/privacy_policy.html"));
                                    startActivity(Intent.createChooser(intent, "Open with..."));
                                }catch(Exception e){
                                    //nothing right now
                                }
                            })
                    .setNegativeButton(R.string.subscribe, (dialog12, which) -> {
                        // Without an offer token, subscribe just closes the dialog; with one, the
                        // flow result comes back through onPurchasesUpdated.
                        if(selectedOfferToken!=null) {
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                    ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(details)
                                                    .setOfferToken(selectedOfferToken)
                                                    .build()
                                    );
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();
                            // Launch the billing flow
                            mBillingClient.launchBillingFlow(this, billingFlowParams);
                        }
                        dialog12.cancel();
                    }).setPositiveButton(getString(R.string.dialog_negative), null).create();
            // Skipped when the activity is destroyed, since showing a dialog then would fail.
            if(!isDestroyed())dialog.show();
        }
    }

    /**
     * Amazon IAP callbacks, registered in onCreate; toasts and menu updates inside them are posted
     * with runOnUiThread.
     */
    final PurchasingListener amazonpurchasingListener = new PurchasingListener() {

        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            final UserDataResponse.RequestStatus status = response.getRequestStatus();

            // Success needs no action; failure or no support shows a long toast about the missing
            // account.
            switch (status) {
                case SUCCESSFUL:
                    break;

                case FAILED:
                case NOT_SUPPORTED:
                    final String acctMessage = getString(R.string.no_account);
                    runOnUiThread(() -> Toast.makeText(TitleView.this, acctMessage, Toast.LENGTH_LONG).show());
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            switch (response.getRequestStatus()) {

                case SUCCESSFUL:
                    // A successful purchase is reported fulfilled right away; PREMIUM is not set
                    // here but from the receipts handled in onPurchaseUpdatesResponse.
                    PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    break;

                case FAILED:
                    PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.UNAVAILABLE);
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:

                    final SharedPreferences pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();

                    // Each receipt for the subscription sets or clears PREMIUM by its cancelled
                    // state, so with several such receipts the last one processed decides.
                    for (final Receipt r : response.getReceipts()) {
                        final String sku = r.getSku();
                        if(!r.isCanceled()) {
                            if (sku.equals(REMOVE_ADS_SKU)) {
                                editor.putBoolean("PREMIUM", true);
                                editor.apply();
                                isAdFree = true;
                                premiumPurchased = true;
                            }
                        }
                        else{
                            if(sku.equals(REMOVE_ADS_SKU)) {
                                editor.putBoolean("PREMIUM", false);
                                editor.apply();
                                isAdFree = false;
                                premiumPurchased = false;
                            }
                        }
                    }

                    // Receipts arrive in pages; the next page is requested with false, and its
                    // response comes back to this same method.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }

                    break;

                case FAILED:
                    final String prodMessage = getString(R.string.iap_unavailable);
                    runOnUiThread(() -> Toast.makeText(TitleView.this, prodMessage, Toast.LENGTH_SHORT).show());
                    break;
            }
            // The menu is refreshed after every response, success or failure.
            runOnUiThread(() -> invalidateOptionsMenu());
        }

        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
        }
    };

    /**
     * Called by the billing client when purchases are updated. Acknowledges the purchases and
     * stores the ad-free and premium state in the shared preferences.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {

        // Already-owned is handled like success, so a repeat purchase attempt still restores the
        // flags.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: // Item already owned case
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    final SharedPreferences pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    for (Purchase purchase : purchases) {

                        // Acknowledge first; handlePurchase skips anything not PURCHASED, and the
                        // next line keeps pending purchases from setting flags.
                        handlePurchase(purchase);
                        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                        if(purchase.getProducts().contains(REMOVE_ADS_SKU)){
                            premiumPurchased = true;
                            editor.putBoolean("PREMIUM",true);
                            editor.apply();
                        }
                        else if(purchase.getProducts().contains(SKU_ADFREE)) {
                            isAdFree = true;
                            editor.putBoolean("ADFREE", true);
                            editor.apply();
                        }

                    }

                    // PREMIUM is written false when neither this batch nor earlier state marked a
                    // subscription, e.g. after buying only the one-time product; premiumPurchased
                    // already true from earlier keeps it.
                    if(premiumPurchased) isAdFree = true;
                    else {
                        editor.putBoolean("PREMIUM",false);
                        editor.apply();
                    }

                    // Menu refresh is skipped while the activity is finishing or gone.
                    if(!isDestroyed() && !isFinishing()) runOnUiThread(() -> invalidateOptionsMenu());
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // The user canceled the purchase.
                break;
            default:
                // Any other response code shows a short toast about purchases being unavailable.
                final String prodMessage = getString(R.string.iap_unavailable);
                runOnUiThread(()-> Toast.makeText(this, prodMessage, Toast.LENGTH_SHORT).show());
                break;
        }
    }

    /**
     * Runs two independent async queries, one for subscriptions and one for one-time products;
     * each callback rewrites its own preference flag and refreshes the menu, in whatever order
     * they finish.
     */
    private void queryGooglePurchases(){
        if(mBillingClient!=null && mBillingClient.isReady()) {

            // Flags are cleared before results arrive, so they stay false if a query fails.
            isAdFree = false;
            premiumPurchased = false;
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(
                        @NonNull BillingResult billingResult, List<Purchase> list) {
                    SharedPreferences pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        SharedPreferences.Editor editor = pref.edit();
                        // An empty list clears PREMIUM; a non-empty list without a purchased
                        // subscription leaves the stored flag unchanged.
                        if (list.size() > 0) {
                            for(Purchase purchase : list) {
                                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().contains(REMOVE_ADS_SKU)) {
                                    handlePurchase(purchase);
                                    isAdFree = true;
                                    premiumPurchased = true;
                                    editor.putBoolean("PREMIUM", true);
                                    editor.apply();
                                    // The first purchased subscription is enough; the rest of the
                                    // list is not scanned.
                                    break;
                                }
                            }
                        } else {
                            editor.putBoolean("PREMIUM", false);
                            editor.apply();
                            premiumPurchased = false;
                        }

                        // No menu work once the activity is finishing or destroyed.
                        if (isFinishing() || isDestroyed()) return;

                        runOnUiThread(() -> invalidateOptionsMenu());
                    }
                }
            });

            /*
            * Check for Ad Free in App Purchase
             */

            QueryPurchasesParams paramsIAP = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            mBillingClient.queryPurchasesAsync(paramsIAP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(
                        @NonNull BillingResult billingResult, List<Purchase> list) {
                    SharedPreferences pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // isAdFree is reset before scanning, so here only the one-time product
                        // sets it; onPrepareOptionsMenu later recomputes it from both preference
                        // flags.
                        isAdFree = false;
                        SharedPreferences.Editor editor = pref.edit();
                        if (list.size() > 0) {
                            for(Purchase purchase : list) {
                                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.getProducts().contains(SKU_ADFREE)) {
                                    handlePurchase(purchase);
                                    isAdFree = true;
                                    editor.putBoolean("ADFREE", true);
                                    editor.apply();
                                    break;
                                }
                            }
                        } else {
                            // An empty list clears ADFREE; as with the subscription query, a
                            // non-empty list without a match leaves it unchanged.
                            editor.putBoolean("ADFREE", false);
                            editor.apply();
                        }

                        if (isFinishing() || isDestroyed()) return;

                        runOnUiThread(() -> invalidateOptionsMenu());
                    }
                }
            });
        }
    }
    /**
     * Requests details for the subscription only; results fill mProductDetailsMap keyed by product
     * id, which onPrepareOptionsMenu and showSubscriptionOption read.
     */
    private void queryProductDetails() {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(REMOVE_ADS_SKU)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        // When the client is not ready nothing is queried and the map stays as it was.
        if(mBillingClient!=null && mBillingClient.isReady()) {
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(
                                @NonNull BillingResult billingResult,
                                @NonNull List<ProductDetails> productDetailsList) {
                            // check billingResult
                            // process returned productDetailsList
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for(ProductDetails productDetails:productDetailsList){
                                    mProductDetailsMap.put(productDetails.getProductId(),productDetails);
                                }

                                // Rebuilding the menu lets onPrepareOptionsMenu see the new
                                // details and enable the subscribe item.
                                runOnUiThread(() -> invalidateOptionsMenu());
                            }
                        }
                    }
            );
        }
    }

    private void startBillingConnection(){
        // Marked disconnected until the setup callback reports success.
        mIsGooglePurchaseConnected = false;
        if(mBillingClient==null) {
            // The client is built once and reused on reconnects: pending purchases enabled, this
            // activity as the purchase listener.
            mBillingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                mIsGooglePurchaseConnected = false;
                // On success, details and purchases are queried at once, so the first resume
                // before setup still ends with current flags.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    mIsGooglePurchaseConnected = true;
                    queryProductDetails();
                    queryGooglePurchases();
                }
                else if(!retriedBillingConnection){
                    //Retry connection
                    retriedBillingConnection = true;
                    // One retry after 500 ms, shared with the disconnect path below; the Handler
                    // posts to the current thread's looper.
                    new Handler().postDelayed(() -> startBillingConnection(), 500);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                mIsGooglePurchaseConnected = false;
                // A disconnect uses the same single retry, so it does not reconnect if setup
                // already retried.
                if(!retriedBillingConnection){
                    //Retry connection
                    retriedBillingConnection = true;
                    new Handler().postDelayed(() -> startBillingConnection(), 500);
                }
            }
        });
    }

    // Acknowledge a completed purchase that has not been acknowledged yet.
    private void handlePurchase(Purchase purchase) {
        // Play refunds purchases not acknowledged within three days, so each purchased,
        // unacknowledged item is acknowledged here; pending or already acknowledged ones are left
        // alone and the acknowledgment result is ignored.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                //nothing really to do now
                            }
                        });
            }
        }
    }
}
