/*
 * Checks the Pro version flow from the playlists screen. This covers the buy dialog opened from
 * the menu while Play Billing is unavailable, purchase updates in pending and purchased states,
 * and a rewarded-ad trial announced by a local broadcast. setUp marks channels as scraped and
 * launches, so each test starts on TabsActivity with the banner and the buy item visible.
 * assertActivatedDialogShown recognises the activation dialog by its R.id.bt_action view.
 */
package com.prilenex.worldtv.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.prilenex.worldtv.App;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.Screens;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The Pro version from the playlists screen, bought or earned with a rewarded ad. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionTest {
    private PreferenceUtil prefs;
    private TabsActivity tabs;

    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
        prefs = PreferenceUtil.getInstance(App.getInstance());
        prefs.setChannelsScraped(true);
        Screens.launch();
        tabs = Screens.open(Screens.nextStarted());
    }

    @Test
    public void boughtFromMenuDialog() throws Exception {
        // The options menu is not there right after opening, so the test polls until it exists.
        assertTrue(Screens.waitFor(() -> shadowOf(tabs).getOptionsMenu() != null));
        Menu menu = shadowOf(tabs).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_buy_pro_version).isVisible());
        tabs.onOptionsItemSelected(menu.findItem(R.id.action_buy_pro_version));
        Screens.idle();
        ProVersionDialog dialog = (ProVersionDialog) tabs.getSupportFragmentManager().findFragmentByTag("BUY_PRO_DIALOG");
        assertTrue(dialog.getDialog().isShowing());

        // Play Billing is unavailable here: the product query answers an error, so no price or offer shows.
        String[] answer = new String[1];
        // Queries product details for the current promotion's id. Both callbacks write to answer,
        // so the wait below ends whether the query fails or succeeds.
        App.getInstance().getBillingClientLifecycle().getProductInfo(tabs, Promotions.getCurrentPromotion(tabs).id,
                new BillingClientLifecycle.OnProductDetailsResponse() {
                    @Override
                    public void onError(String message) {
                        answer[0] = message;
                    }

                    @Override
                    public void onSuccess(BillingClientLifecycle.ProductDetails productDetails) {
                        answer[0] = "success";
                    }
                });
        assertTrue(Screens.waitFor(() -> answer[0] != null));
        // The failure message is "billing error " followed by the BILLING_UNAVAILABLE response
        // code.
        assertTrue(answer[0], answer[0].startsWith("billing error " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.current_price).getVisibility());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.buy_subscription_button).getVisibility());
        assertFalse(prefs.isProVersion());

        // A pending purchase is not yet paid.
        BillingClientLifecycle billing = App.getInstance().getBillingClientLifecycle();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // In the Play Billing library, a JSON purchaseState of 4 is read as PENDING and 0 as
        // PURCHASED, so this update is pending and the one below is bought.
        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase(4)));
        Screens.idle();
        assertFalse(prefs.isProVersion());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.multi_banner).getVisibility());
        assertTrue(menu.findItem(R.id.action_buy_pro_version).isVisible());

        billing.onPurchasesUpdated(ok, Collections.singletonList(purchase(0)));
        Screens.idle();
        // isProVersion(true) counts only a paid Pro; the trial test shows it false while
        // isProVersion() is true.
        assertTrue(prefs.isProVersion(true));
        assertEquals(View.GONE, tabs.findViewById(R.id.multi_banner).getVisibility());
        assertFalse(menu.findItem(R.id.action_buy_pro_version).isVisible());
        assertActivatedDialogShown();
    }

    @Test
    public void rewardedAdTrialReachesListener() {
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.multi_banner).getVisibility());
        // What ExoPlayerActivity does when the rewarded ad's reward is earned.
        prefs.setIsTemporarilyPro(System.currentTimeMillis() + 1000 * 60 * 60);
        // The "pro_trial_change" broadcast with active set to true is what makes the open screen
        // hide its banner and show the activation dialog.
        LocalBroadcastManager.getInstance(tabs).sendBroadcast(new Intent("pro_trial_change").putExtra("active", true));
        Screens.idle();
        assertTrue(prefs.isProVersion());
        assertFalse(prefs.isProVersion(true));
        assertEquals(View.GONE, tabs.findViewById(R.id.multi_banner).getVisibility());
        assertActivatedDialogShown();
    }

    private static Purchase purchase(int jsonState) throws Exception {
        // Builds a Purchase from JSON in which only purchaseState varies; it is not acknowledged.
        return new Purchase("{\"orderId\":\"o\",\"packageName\":\"com.prilenex.worldtv\",\"productId\":\"proversion_ot_nc_standard\","
                + "\"purchaseTime\":1,\"purchaseState\":" + jsonState + ",\"purchaseToken\":\"t\",\"acknowledged\":false}", "sig");
    }

    private static void assertActivatedDialogShown() {
        // Robolectric's ShadowDialog returns the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.bt_action));
        assertTrue(dialog.isShowing());
    }
}
