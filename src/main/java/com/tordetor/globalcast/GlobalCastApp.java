/*
 * Application subclass that starts the AppLovin ad SDK and owns process-wide shared objects: one
 * interstitial ad, one OkHttpClient and a static instance handle. The SDK is started when an
 * activity is created and again when the app returns to the foreground, unless the ADFREE or
 * PREMIUM preference is set. Start and stop callbacks count the visible activities; the first
 * start that is not a configuration change may load an interstitial once the SDK reports ready.
 * Activities check appLovinSDKInitialized and interstitialAvailable before calling showAd, and
 * fetch pages with getOkhttpClient.
 */
package com.tordetor.globalcast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.smaato.sdk.core.SmaatoSdk;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class GlobalCastApp extends Application implements Application.ActivityLifecycleCallbacks
{
	private MaxInterstitialAd mInterstitialAd = null;
	/**
	 * Counts consecutive load failures and drives the retry delay; it is reset to zero on a
	 * successful load.
	 */
	private int retryAttempt;
	/**
	 * Set when an interstitial is displayed and cleared only in onCreate. After one display,
	 * interstitialAvailable and showAd therefore refuse further ads for the life of this instance.
	 */
	private boolean adShown = false;

	private	OkHttpClient okhttpClient = null;
	/**
	 * Number of activities started but not yet stopped; 0 means no activity of the app is visible.
	 */
	private int activityReferences = 0;
	private boolean isActivityChangingConfigurations = false;
	/**
	 * Public flag that activities read before touching ads; only an SDK initialisation callback
	 * sets it to true.
	 */
	public boolean appLovinSDKInitialized = false;

	private static GlobalCastApp sInstance;

	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		SharedPreferences settings = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
		boolean noAds = settings.getBoolean("PREMIUM",false) || settings.getBoolean("ADFREE",false);

		if ( !noAds)
		{
			AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
			AppLovinPrivacySettings.setDoNotSell(true, this);
			AppLovinPrivacySettings.setIsAgeRestrictedUser(false, this);
			SmaatoSdk.init(this, "YOUR_SMAATO_PUBLISHER_ID");

			// Reset before each initialisation, so it reads true only after this round's callback
			// has run.
			appLovinSDKInitialized = false;
			AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener()
			{
				@Override
				public void onSdkInitialized(AppLovinSdkConfiguration configuration)
				{
					appLovinSDKInitialized = true;
				}
			} );
		}
	}

	public void onActivityDestroyed(Activity activity) { }

	public void onActivityPaused(Activity activity) { }

	public void onActivityResumed(Activity activity) { }

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

	@Override
	public void onActivityStarted(Activity activity)
	{
		// The count goes from 0 to 1 only when the app comes to the foreground. The
		// configuration-change check skips the restart that follows a rotation, because the
		// matching stop recorded that flag.
		if (++activityReferences == 1 && !isActivityChangingConfigurations)
		{
			SharedPreferences settings = getSharedPreferences(TitleView.PREFS_FILE, MODE_PRIVATE);
			int timesOpened = settings.getInt("TIMESOPENED",0);
			boolean noAds = settings.getBoolean("ADFREE",false) || settings.getBoolean("PREMIUM",false);
			boolean gdpr = settings.getBoolean("gdpr", false);

			if (gdpr && !noAds)
			{
				AppLovinPrivacySettings.setHasUserConsent(true, this);
				AppLovinSdk.getInstance(this).setMediationProvider("max");
				AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener()
				{
					@Override
					public void onSdkInitialized( final AppLovinSdkConfiguration configuration )
					{
						appLovinSDKInitialized = true;

						// An interstitial is loaded only once the stored TIMESOPENED count exceeds
						// 2.
						if (timesOpened > 2)
							loadInterstitial(activity);
					}
				} );
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		// Recorded before the decrement so that the next onActivityStarted can tell a rotation
		// restart from a real return to the foreground.
		isActivityChangingConfigurations = activity.isChangingConfigurations();
		--activityReferences;
	}

	public static GlobalCastApp getInstance()
	{
		return sInstance;
	}

	public void loadInterstitial(Activity cxt)
	{
		// Each call replaces the previous ad object, and the retry and display-failure handlers
		// below reload this new one.
		mInterstitialAd = new MaxInterstitialAd(getString(R.string.applovin_interstitial_id), cxt);
		mInterstitialAd.setListener(new MaxAdListener()
		{
			@Override
			public void onAdLoaded(MaxAd ad)
			{
				// Interstitial ad is ready to be shown.

				// Reset retry attempt
				retryAttempt = 0;
			}

			@Override
			public void onAdLoadFailed(String adUnitId, MaxError error)
			{
				// Interstitial ad failed to load.  Retry with exponentially higher delays, up to a maximum delay.
				retryAttempt++;
				// The delay is 2^min(6, attempts) seconds: 2 s after the first failure, 4 s after
				// the second, and a cap of 64 s from the sixth failure on.
				long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mInterstitialAd.loadAd();
					}
				}, delayMillis);
			}

			@Override
			public void onAdDisplayed(MaxAd ad)
			{
				adShown = true;
			}

			@Override
			public void onAdClicked(MaxAd ad)
			{
			}

			@Override
			public void onAdHidden(MaxAd ad)
			{
			}

			@Override
			public void onAdDisplayFailed(MaxAd ad, MaxError error)
			{
				// Interstitial ad failed to display.  Load the next ad.
				mInterstitialAd.loadAd();
			}
		});

		// Load the first ad
		mInterstitialAd.loadAd();
	}

	public boolean interstitialAvailable()
	{
		if (adShown)
			return false;
		else
			return mInterstitialAd != null && mInterstitialAd.isReady();
	}

	public void showAd()
	{
		if (!adShown && mInterstitialAd != null && mInterstitialAd.isReady())
			mInterstitialAd.showAd();
	}

	public OkHttpClient getOkhttpClient()
	{
		// Built on first use and then shared by every caller; no HTTP cache is kept.
		if (okhttpClient == null)
		{
			okhttpClient = new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.readTimeout(10, TimeUnit.SECONDS)
					.followRedirects(true)
					.followSslRedirects(true)
					.retryOnConnectionFailure(true)
					.cache(null)
					.build();
		}
		
		return okhttpClient;
	}

	@Override
	public void onCreate()
	{
		Logger.d("SafeDK|SafeDK: App> Lcom/tordetor/globalcast/GlobalCastApp;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);

		super.onCreate();

		// Set only after super.onCreate; before that getInstance returns null, which HimawariView
		// checks for.
		sInstance = this;

		this.registerActivityLifecycleCallbacks(this);
		adShown = false;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// Installs the secondary dex files as soon as the base context exists, so their classes
		// can load before onCreate runs.
		MultiDex.install(this);
	}
}
