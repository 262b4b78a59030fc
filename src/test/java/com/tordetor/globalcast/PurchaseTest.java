/*
 * Checks that purchases reported at startup set the premium flags in the app's preferences and
 * keep banner ads from loading. One test covers the Play billing client and one covers the Amazon
 * purchasing service. Each test first registers a store link handler with addStore, and both
 * services are reset after every test.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.applovin.mediation.ads.MaxAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    static final String REMOVE_ADS = "com.tordetor.globalcast.iap.removeads";

    /**
     * The preferences file TitleView uses; TitleMenuTest reads it through this method too.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(TitleView.PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Makes the package manager resolve an ACTION_VIEW intent for uri to an activity in
     * packageName.
     */
    static void addStore(String uri, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @After
    public void tearDown() {
        BillingClient.reset();
        PurchasingService.reset();
    }

    @Test
    public void playPurchasesAreAcknowledgedAndStoredThenNoBanner() {
        addStore("market://search?q=foo", "com.android.vending");
        Purchase sub = new Purchase(REMOVE_ADS, BillingClient.ProductType.SUBS, Purchase.PurchaseState.PURCHASED, "sub-token");
        Purchase inapp = new Purchase("adfree", BillingClient.ProductType.INAPP, Purchase.PurchaseState.PURCHASED, "inapp-token");
        BillingClient.addTestPurchase(sub);
        BillingClient.addTestPurchase(inapp);
        TitleViewTest.startTitle();
        // Starting the title screen leaves both flags stored and both purchases acknowledged.
        assertTrue(prefs().getBoolean("PREMIUM", false));
        assertTrue(prefs().getBoolean("ADFREE", false));
        assertTrue(sub.isAcknowledged());
        assertTrue(inapp.isAcknowledged());

        // The ad SDK is still initialized, yet a new title screen built with these flags stored
        // leaves its banner unloaded.
        assertTrue(GlobalCastApp.getInstance().appLovinSDKInitialized);
        TitleView again = Robolectric.buildActivity(TitleView.class).setup().get();
        assertFalse(((MaxAdView) again.findViewById(R.id.ad_view)).loaded);
    }

    @Test
    public void amazonReceiptSetsPremiumAndCancelledOneClearsIt() {
        addStore("amzn://apps/android?s=amazon", "com.amazon.venezia");
        // This receipt differs from the later one only in its last argument, false here and true
        // there.
        PurchasingService.addTestReceipt(new Receipt("receipt-1", REMOVE_ADS, false));
        ActivityController<TitleView> title = Robolectric.buildActivity(TitleView.class).setup();
        // Idles the main looper so queued work, such as purchase updates, runs before PREMIUM is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("PREMIUM", false));

        assertTrue(GlobalCastApp.getInstance().appLovinSDKInitialized);
        GIBSView gibs = Robolectric.buildActivity(GIBSView.class).setup().get();
        assertFalse(((MaxAdView) gibs.findViewById(R.id.ad_view)).loaded);

        PurchasingService.reset();
        PurchasingService.addTestReceipt(new Receipt("receipt-1", REMOVE_ADS, true));
        // The pause and resume cycle is what lets the title screen see the replaced receipt.
        title.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means only a stored false passes, so the flag must be written rather
        // than simply absent.
        assertFalse(prefs().getBoolean("PREMIUM", true));
    }
}
