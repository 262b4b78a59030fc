/*
 * Checks when banner ads load. The title screen's banner loads once the ad SDK reports it is
 * initialised and the activity starts again. A GOESView banner loads with no stored purchase, but
 * not once ADFREE is set in the preferences.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.applovin.mediation.ads.MaxAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void titleBannerLoadsOnStartOnceSdkInitialised() {
        ActivityController<TitleView> title = Robolectric.buildActivity(TitleView.class).setup();
        MaxAdView banner = title.get().findViewById(R.id.ad_view);
        assertFalse(banner.loaded);
        // Draining the main looper lets appLovinSDKInitialized turn true before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GlobalCastApp.getInstance().appLovinSDKInitialized);
        // Cycling through stop and start runs onStart again, now with the SDK initialised.
        title.pause().stop().start();
        assertTrue(banner.loaded);
    }

    @Test
    public void goesBannerOnlyWithoutStoredPurchase() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GOESView.class)
                .putExtra("URL", "https://www.star.nesdis.noaa.gov/GOES/conus_band.php?sat=G16&band=14&length=24");
        ActivityController<GOESView> goes = Robolectric.buildActivity(GOESView.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        goes.pause().stop().start();
        assertTrue(((MaxAdView) goes.get().findViewById(R.id.ad_view)).loaded);

        // commit writes synchronously, so the next activity's onCreate already reads ADFREE as
        // true.
        PurchaseTest.prefs().edit().putBoolean("ADFREE", true).commit();
        GOESView paid = Robolectric.buildActivity(GOESView.class, intent).setup().get();
        assertTrue(GlobalCastApp.getInstance().appLovinSDKInitialized);
        // With the purchase stored, no banner loads even though the SDK is initialised.
        assertFalse(((MaxAdView) paid.findViewById(R.id.ad_view)).loaded);
    }
}
