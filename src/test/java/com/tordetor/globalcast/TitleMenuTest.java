/*
 * Tests the title screen's options menu: the Aqua and Terra choice, the privacy item, the ad-free
 * item and the review request that follows enough opens. menu rebuilds the menu through the
 * window's create and prepare panel calls whenever it is needed, so item state reflects the
 * preferences at that moment. Billing and consent information are reset after each test because
 * the tests change their shared state.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.billingclient.api.BillingClient;
import com.android.internal.view.menu.MenuBuilder;
import com.google.android.ump.ConsentInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TitleMenuTest {

    /** The framework's menu, filled through the panel calls that the activity's window makes. */
    private static Menu menu(TitleView activity) {
        // Create first, then prepare, in the order the window uses, so anything the activity sets
        // while preparing, such as checks and titles, appears on the returned menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    @After
    public void tearDown() {
        // A test sets ConsentInformation.privacyOptionsRequired, so that flag and the billing
        // state are reset before the next test.
        BillingClient.reset();
        ConsentInformation.reset();
    }

    @Test
    public void aquaTerraChoiceIsSaved() {
        TitleView activity = TitleViewTest.startTitle();
        // Selecting Aqua stores AQUA as true; a newly built menu then shows Aqua checked and Terra
        // unchecked.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.aqua));
        assertTrue(PurchaseTest.prefs().getBoolean("AQUA", false));
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.aqua).isChecked());
        assertFalse(menu.findItem(R.id.terra).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.terra));
        // The default of true means only a stored false passes.
        assertFalse(PurchaseTest.prefs().getBoolean("AQUA", true));
    }

    @Test
    public void privacyOpensPolicyOrOptionsFormWhenRequired() {
        TitleViewTest.saveLocation("Dallas", "TX", "US", 32.78f, -96.8f);
        TitleView activity = TitleViewTest.startTitle();
        // Without the options requirement, the privacy item opens the policy page through a VIEW
        // intent wrapped in a chooser.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.privacy));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.weatherapp.example/privacy/privacy_policy.html", view.getDataString());

        // With privacy options required, the item is renamed, and selecting it starts no activity
        // and shows no toast.
        ConsentInformation.privacyOptionsRequired = true;
        activity = TitleViewTest.startTitle();
        MenuItem privacy = menu(activity).findItem(R.id.privacy);
        assertEquals(activity.getString(R.string.privacy_options), privacy.getTitle().toString());
        activity.onOptionsItemSelected(privacy);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void adFreeItemNeedsStoreAndPlaySubscribeEndsUnpaid() {
        // With no store registered, the ad-free item is absent from the menu.
        assertNull(menu(TitleViewTest.startTitle()).findItem(R.id.adfree));

        // Registering the Play store handler makes the item present and enabled.
        PurchaseTest.addStore("market://search?q=foo", "com.android.vending");
        TitleView activity = TitleViewTest.startTitle();
        MenuItem adFree = menu(activity).findItem(R.id.adfree);
        assertTrue(adFree.isEnabled());
        activity.onOptionsItemSelected(adFree);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The purchase dialog's title carries the price.
        assertTrue(shadowOf(dialog).getTitle().toString().contains("$2.99"));
        // The negative button closes the dialog; after idling, no toast appears and neither
        // premium flag is stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(PurchaseTest.prefs().getBoolean("PREMIUM", false) || PurchaseTest.prefs().getBoolean("ADFREE", false));
    }

    @Test
    public void reviewRequestedAfterMoreThanFifteenOpens() {
        // onCreate and onStart each count an open: 14 stored gives 15 opens, a later start 16.
        PurchaseTest.prefs().edit().putInt("TIMESOPENED", 14).commit();
        ActivityController<TitleView> title = Robolectric.buildActivity(TitleView.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Fifteen opens is not more than fifteen, so no review has been requested yet.
        assertFalse(PurchaseTest.prefs().getBoolean("REVIEWREQUESTED", false));
        // Stopping and starting again runs onStart once more, which reaches 16 opens and triggers
        // the request.
        title.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PurchaseTest.prefs().getBoolean("REVIEWREQUESTED", false));
    }
}
