/*
 * Shows a true-colour satellite image around the user's saved location, built as a 2x2 table of
 * map tiles from NASA's GIBS tile service for yesterday's date. onCreate reads the location, the
 * satellite choice and the purchase flags from shared preferences, sets the WebView's scale and
 * zoom state, then calls displayImage. displayImage turns latitude and longitude into tile rows
 * and columns and loads the generated HTML. The zoom menu items change zoomFactor and recompute
 * multiplier and satTile before redrawing, and the share item saves a screenshot of the WebView as
 * a PNG and sends it through a chooser. With no network, onCreate stops after a dialog and leaves
 * webView null, which the menu code checks.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.applovin.mediation.ads.MaxAdView;
import com.safedk.android.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GIBSView extends Activity {

	/**
	 * Tile URLs are this base followed by /date/250m/matrix/row/column.jpg; the Aqua base is used
	 * when the AQUA preference is set, Terra otherwise.
	 */
	private static final String BASEURL_AQUA = "https://gibs.earthdata.nasa.gov/wmts/epsg4326/best/MODIS_Aqua_CorrectedReflectance_TrueColor/default/";
	private static final String BASEURL_TERRA = "https://gibs.earthdata.nasa.gov/wmts/epsg4326/best/MODIS_Terra_CorrectedReflectance_TrueColor/default/";

	/**
	 * Largest zoomFactor; each step halves multiplier and lowers the tile matrix by one, so 0 is
	 * the most detailed view and 3 the widest.
	 */
	private static final int maxZoomLevel = 3;
	
	// tiles per degree at zoom factor 0 for the 1024x1024 tile table
	private static final double offsetMultiplier = 0.8898836477;
	// tile matrix level at zoom factor 0
	private static final int satTileMatrix = 8;
	
	private WebView webView;
	private MaxAdView adView;
	/**
	 * Yesterday's date as yyyy-MM-dd, put into every tile URL.
	 */
	private String timeParameter;
	private int zoomFactor;
	private int satTile;
	/**
	 * Tiles per degree at the current zoom, offsetMultiplier / 2^zoomFactor, e.g. about 0.445 at
	 * zoomFactor 1.
	 */
	private double multiplier;
	/**
	 * Read from the preference slot picked by LOCATIONNUM; the defaults of 90 and 180 apply when
	 * that slot is unset.
	 */
	private float latitude;
	private float longitude;
	private boolean useAqua;
	private boolean removeAdsPurchased;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webview);
        
		// check connectivity
		if (!isOnline(this)) {
	        // The dialog's button only dismisses it, and nothing is set up afterward, so webView
	        // and adView stay null; onStart, onDestroy and onPrepareOptionsMenu allow for this.
	        final AlertDialog dialog = new AlertDialog.Builder(this).create();
	        dialog.setTitle(R.string.error_title);
            dialog.setMessage(getResources().getString(R.string.error_message));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			dialog.show();
			return;
		}

		adView = findViewById(R.id.ad_view);

		webView = findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, final String url) {
			}
		});
		// Placeholder page shown until displayImage replaces it with the tile table.
		webView.loadUrl("file:///android_asset/loading.html");
		
		SharedPreferences sharedPrefs = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
		int locationNum = sharedPrefs.getInt("LOCATIONNUM", 0);
		longitude = sharedPrefs.getFloat("LONGITUDE" + locationNum, 180.0f);
		latitude = sharedPrefs.getFloat("LATITUDE" + locationNum, 90.0f);
		useAqua = sharedPrefs.getBoolean("AQUA", false);
		boolean adFreeVersion = sharedPrefs.getBoolean("ADFREE", false);
		boolean premiumVersion = sharedPrefs.getBoolean("PREMIUM", false);
		// Either purchase flag suppresses the ads in onStart.
		removeAdsPurchased = adFreeVersion || premiumVersion;

		int initialScale = 100;
    	final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		defaultDisplay.getMetrics(metrics);
		final int orientation = getResources().getConfiguration().orientation;
    	// The tile table is 1024 px square. When the screen's long side exceeds that, the scale
    	// percent is a tenth of the long side, e.g. a 2400 px tall portrait screen gives 240;
    	// otherwise the default of 100 is kept.
    	if(orientation == Configuration.ORIENTATION_PORTRAIT) {
    		if(metrics.heightPixels > 1024)
    			initialScale = (metrics.heightPixels / 10);
    	} else {
    		if(metrics.widthPixels > 1024)
    			initialScale = (metrics.widthPixels / 10);
    	}
    	webView.setInitialScale(initialScale);
    	
    	Calendar cal = Calendar.getInstance();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Steps back one day before formatting, so tiles come from yesterday; Locale.US keeps the
		// date digits ASCII.
		cal.add(Calendar.DATE, -1);
		timeParameter = df.format(cal.getTime());

		// Starts at the most detailed level: multiplier equals offsetMultiplier and the tile
		// matrix is 8.
		zoomFactor = 0;
		multiplier = (offsetMultiplier) / (1 << zoomFactor);
		satTile = satTileMatrix - zoomFactor;

		displayImage();
    }
	
    /**
     * When ads are not bought and the ad SDK is ready, a ready interstitial is shown; otherwise
     * the layout's banner, if present, loads an ad.
     */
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
    	// adView is null when onCreate returned early while offline.
    	if(adView != null)
    		adView.destroy();
        super.onDestroy();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gibs_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	// Offline, onCreate set up no view, so nothing can be zoomed or shared.
    	boolean enabled = super.onPrepareOptionsMenu(menu) && (webView != null);
    	
    	MenuItem mi = menu.findItem(R.id.zoom_in);
		// Zoom in is only possible above level 0 and zoom out only below maxZoomLevel, matching
		// the guards in onOptionsItemSelected.
		mi.setEnabled(enabled && (zoomFactor > 0));
		
		mi = menu.findItem(R.id.zoom_out);
		mi.setEnabled(enabled && (zoomFactor < maxZoomLevel));
		
		mi = menu.findItem(R.id.share);
		mi.setEnabled(enabled);
    	
    	return enabled;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
		switch (item.getItemId()) {
		case R.id.share:
			// Sharing needs mounted external storage; when it is not mounted, or any step below
			// throws, the item returns false.
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {				
				try {
					View view = webView.getRootView();
					// The drawing cache covers the whole window, so the bitmap is cropped to the
					// WebView's on-screen rectangle, and the cache is switched off again once the
					// copy exists.
					view.setDrawingCacheEnabled(true);
				    Rect rect = new Rect();                
				    webView.getGlobalVisibleRect(rect);
				    final Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache(), rect.left, rect.top, webView.getWidth(), webView.getHeight());
					view.setDrawingCacheEnabled(false);
					
					// The PNG is written, then shared through DataProvider's content URI. The file
					// name here must match the one in that URI.
					final File image = new File(this.getFilesDir(), "GlobalCast.png");
					// A write error is swallowed, and the share intent is still sent.
					try (FileOutputStream out = new FileOutputStream(image); BufferedOutputStream bos = new BufferedOutputStream(out, 8192)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bos.flush();
					} catch (Exception ignored) {}
					
					// Now launch share intent
					Intent share = new Intent(Intent.ACTION_SEND);
				    // Sends both the PNG stream and a text line; the chooser lets the user pick
				    // the target app.
				    String text = DataProvider.CONTENT_URI.toString() + "GlobalCast.png";
				    share.setType("image/png");
				    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(text));
				    share.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.share_title));
				    logAndStartActivity(this, Intent.createChooser(share, getResources().getString(R.string.share_with)));
				} catch (Exception e) {
					return false;
				}
			} else
				return false;
			return true;
		case R.id.zoom_in:
			// Zooming in lowers zoomFactor, which doubles multiplier and raises the tile matrix by
			// one; invalidateOptionsMenu makes onPrepareOptionsMenu re-check the enable states.
			if(zoomFactor > 0) {
				--zoomFactor;
				multiplier = (offsetMultiplier) / (1 << zoomFactor);
				satTile = satTileMatrix - zoomFactor;
				displayImage();
				invalidateOptionsMenu();
			}
			return true;
		case R.id.zoom_out:
			// Zooming out halves multiplier and lowers the matrix, e.g. going from 0 to 1 takes
			// multiplier from about 0.890 to 0.445 and satTile from 8 to 7.
			if(zoomFactor < maxZoomLevel) {
				++zoomFactor;
				multiplier = (offsetMultiplier) / (1 << zoomFactor);
				satTile = satTileMatrix - zoomFactor;
				displayImage();
				invalidateOptionsMenu();
			}
			return true;
		default:
            return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * Turns the location into grid coordinates counted from 180 degrees west and from 90 degrees
	 * north, then picks the two columns and two rows nearest the point so it lies inside the 2x2
	 * block. Example at zoomFactor 0, longitude 10, latitude 50: lonval is 190 × 0.88988 ≈ 169.08,
	 * whose fraction is under 0.5, giving columns 168 and 169; latval is 40 × 0.88988 ≈ 35.60,
	 * whose fraction is over 0.5, giving rows 35 and 36.
	 */
	private void displayImage() {
		// Shows the placeholder again while the new tiles load.
		webView.loadUrl("file:///android_asset/loading.html");

		double lonval = longitude + 180;
		lonval *= multiplier;
		double latval = 90 - latitude;
		latval *= multiplier;
		double latf = latval % 1;
		int wlon = (int) lonval;
		int wlat = (int) latval;
		// Number of columns around the globe, used to wrap at the date line: 320 at zoomFactor 0
		// and 40 at zoomFactor 3.
		int maxcols = (int) (multiplier * 2 * 180);
		int w1lon;
		int e1lon;
		int n2lat;
		int s2lat;
		// A fraction above 0.5 puts the point in the east half of its tile, so the eastern
		// neighbour is added; otherwise the western one is.
		if((lonval % 1) > 0.5) {
			w1lon = wlon;
			e1lon = wlon + 1;
		} else {
			w1lon = wlon - 1;
			e1lon = wlon;
		}
		if(latf > 0.5) {
			n2lat = wlat;
			s2lat = wlat + 1;
		} else {
			n2lat = wlat - 1;
			s2lat = wlat;
		}
		// Column -1 wraps to the last column and column maxcols wraps to 0, e.g. longitude -180
		// gives lonval 0 and w1lon -1, which becomes 319 at zoomFactor 0.
		if(w1lon < 0)
			w1lon = maxcols - 1;
		if(e1lon == maxcols)
			e1lon = 0;
		
		String tableHTML;
		if(useAqua) {
			// Rows run north to south and columns west to east, so the cells read top-left,
			// top-right, bottom-left, bottom-right.
			tableHTML = HEADER +
				"<tr><td><img src=\"" + BASEURL_AQUA + "/" + timeParameter + "/250m/" + satTile + "/" + n2lat + "/" + w1lon + ".jpg\" alt=\"Tile\"></td>" +
				"<td><img src=\"" + BASEURL_AQUA + "/" + timeParameter + "/250m/" + satTile + "/" + n2lat + "/" + e1lon + ".jpg\" alt=\"Tile\"></td></tr>" +
				"<tr><td><img src=\"" + BASEURL_AQUA + "/" + timeParameter + "/250m/" + satTile + "/" + s2lat + "/" + w1lon + ".jpg\" alt=\"Tile\"></td>" +
				"<td><img src=\"" + BASEURL_AQUA + "/" + timeParameter + "/250m/" + satTile + "/" + s2lat + "/" + e1lon + ".jpg\" alt=\"Tile\"></td></tr></table></div></body></html>";
		} else {
			tableHTML = HEADER +
				"<tr><td><img src=\"" + BASEURL_TERRA + "/" + timeParameter + "/250m/" + satTile + "/" + n2lat + "/" + w1lon + ".jpg\" alt=\"Tile\"></td>" +
				"<td><img src=\"" + BASEURL_TERRA + "/" + timeParameter + "/250m/" + satTile + "/" + n2lat + "/" + e1lon + ".jpg\" alt=\"Tile\"></td></tr>" +
				"<tr><td><img src=\"" + BASEURL_TERRA + "/" + timeParameter + "/250m/" + satTile + "/" + s2lat + "/" + w1lon + ".jpg\" alt=\"Tile\"></td>" +
				"<td><img src=\"" + BASEURL_TERRA + "/" + timeParameter + "/250m/" + satTile + "/" + s2lat + "/" + e1lon + ".jpg\" alt=\"Tile\"></td></tr></table></div></body></html>";
		}
		// Every image src is an absolute URL, so no base URL is given.
		webView.loadDataWithBaseURL(null, tableHTML, "text/html", "UTF-8", null);
	}

	private static boolean isOnline(Context context) {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Counts as online only when an active network exists and reports itself both available
	    // and connected.
	    return ((netInfo != null) && netInfo.isAvailable() && netInfo.isConnected());
	}
	
	/**
	 * Fixes the table at 1024 px square with each cell half of that, so each tile draws at 512 px,
	 * and the surrounding div scrolls.
	 */
	private static final String HEADER = "<!DOCTYPE html><html><head><style type=\"text/css\">body{margin:0;padding:0;left:0;top:0;width:100%;height:100%;}" +
								 		 "table{margin:0px;padding:0px;left:0px;top:0px;width:1024px;height:1024px;table-layout:fixed;border-collapse:collapse;}" +
								 		 "td{margin:0;padding:0;left:0;top:0;width:50%;height:50%;}img{margin:0;padding:0;left:0;top:0;width:100%;height:100%;}" +
								 		 "#image{margin:0;padding:0;left:0;top:0;width:100%;height:100%;overflow:scroll;}</style></head><body>" +
								 		 "<div id=\"image\"><table>";
	/**
	 * Starts the intent on the given activity; a null intent is ignored.
	 */
	public static void logAndStartActivity(GIBSView activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/tordetor/globalcast/GIBSView;->startActivity(Landroid/content/Intent;)V");
		if (intent != null) {
			activity.startActivity(intent);
		}
	}
}
