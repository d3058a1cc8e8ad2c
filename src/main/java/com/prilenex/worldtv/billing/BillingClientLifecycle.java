/*
 * An activity or other lifecycle owner drives the connection through onCreate. Connection requests
 * queue in pendingSetup, so only one startConnection runs at a time and every waiter gets its
 * result. Each successful setup queries owned purchases of both product types. Product lookups
 * reconnect when the client is not ready, then wrap the first result as ProductDetails or
 * SubscriptionOffer. Purchases from onPurchasesUpdated and from the owned-purchase queries both
 * pass through handlePurchases, which acknowledges them, sets the paid flag and notifies App on
 * the main thread.
 */
package com.prilenex.worldtv.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.prilenex.worldtv.App;
import com.prilenex.worldtv.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One Play Billing connection for the whole app. Owned and newly bought purchases are
 * acknowledged and turn on the paid Pro version.
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener {
    private static final String TAG = "BillingClientLifecycle";

    /**
     * The application context is kept so the long-lived client holds no activity.
     */
    private final Context context;
    private final BillingClient billingClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Also marks a connection in progress: a non-empty list means startConnection has already been
     * called and its result is pending.
     */
    private final List<OnSetupFinished> pendingSetup = new ArrayList<>();

    public BillingClientLifecycle(Context context) {
        this.context = context.getApplicationContext();
        // setListener(this) sends purchase results to onPurchasesUpdated; the library requires
        // enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this.context).setListener(this).enablePendingPurchases().build();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if (!billingClient.isReady()) {
            // The empty callback is enough here: the owned-purchase query after setup is the side
            // effect wanted.
            connect(billingResult -> {
            });
        }
    }

    /**
     * Calls that arrive while a connection is starting wait for its result.
     */
    private void connect(OnSetupFinished onSetupFinished) {
        synchronized (pendingSetup) {
            pendingSetup.add(onSetupFinished);
            // Example: three calls arrive before setup finishes. The first starts the connection,
            // the other two return here, and all three later receive the same BillingResult.
            if (pendingSetup.size() > 1) return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Runs before the waiting callbacks, whichever callbacks are waiting.
                    queryOwnedPurchases();
                }
                List<OnSetupFinished> waiting;
                synchronized (pendingSetup) {
                    // The list is copied and cleared under the lock, and the callbacks run outside
                    // it. A callback that calls connect again therefore starts a fresh attempt
                    // instead of joining the finished one.
                    waiting = new ArrayList<>(pendingSetup);
                    pendingSetup.clear();
                }
                for (OnSetupFinished callback : waiting) {
                    callback.onSetupFinished(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here. The client is then no longer ready, so the next product
                // query goes through connect.
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    private void queryProductDetails(String productId, String productType, ProductDetailsResponseListener listener) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build()))
                .build();
        if (billingClient.isReady()) {
            billingClient.queryProductDetailsAsync(params, listener);
            return;
        }
        connect(billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                billingClient.queryProductDetailsAsync(params, listener);
            } else {
                // A failed connection is reported as an empty list with the failing result, so
                // callers see "billing error <code>: ...".
                listener.onProductDetailsResponse(billingResult, new ArrayList<>());
            }
        });
    }

    /**
     * An OK result reaching here means the query succeeded but returned no usable product.
     */
    private static String errorMessage(BillingResult billingResult, String productId) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            return "product not found: " + productId;
        }
        return "billing error " + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage();
    }

    public void getProductInfo(Activity activity, String productId, OnProductDetailsResponse listener) {
        queryProductDetails(productId, BillingClient.ProductType.INAPP, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list.isEmpty()) {
                listener.onError(errorMessage(billingResult, productId));
            } else {
                // The query names a single product, so only the first entry matters.
                listener.onSuccess(new ProductDetails(list.get(0)));
            }
        });
    }

    public void getSubscriptionOffer(Activity activity, String productId, OnSubscriptionOfferResponse listener) {
        queryProductDetails(productId, BillingClient.ProductType.SUBS, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list.isEmpty()
                    || list.get(0).getSubscriptionOfferDetails() == null || list.get(0).getSubscriptionOfferDetails().isEmpty()) {
                listener.onError(errorMessage(billingResult, productId));
            } else {
                listener.onSuccess(new SubscriptionOffer(list.get(0)));
            }
        });
    }

    /**
     * offerToken is null for a one-time product.
     */
    public void launchBillingFlow(Activity activity, com.android.billingclient.api.ProductDetails productDetails, @Nullable String offerToken) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // Subscriptions need an offer token; one-time products are launched without one.
        if (offerToken != null) {
            builder.setOfferToken(offerToken);
        }
        BillingResult billingResult = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(builder.build()))
                .build());
        // The returned result only says whether the flow started; the purchase itself arrives
        // later in onPurchasesUpdated.
        Log.d(TAG, "launchBillingFlow: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    public void purchase(Activity activity, String productId) {
        getProductInfo(activity, productId, new OnProductDetailsResponse() {
            @Override
            public void onError(String message) {
                Log.e(TAG, "purchase: " + message);
            }

            @Override
            public void onSuccess(ProductDetails productDetails) {
                // Posted so the flow launches on the main thread whichever thread delivered the
                // product details.
                mainHandler.post(() -> launchBillingFlow(activity, productDetails.productDetails, null));
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Cancellations, errors and null lists are ignored, so nothing changes.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        }
    }

    private void queryOwnedPurchases() {
        // Each product type is queried and handled separately, so handlePurchases can run twice
        // per setup.
        for (String productType : new String[]{BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS}) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (billingResult, purchases) -> {
                Log.d(TAG, "queryOwnedPurchases: " + productType + ": " + billingResult.getResponseCode() + ", " + purchases.size());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handlePurchases(purchases);
                }
            });
        }
    }

    /**
     * The listener hears of Pro only when the paid flag was not set before.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Pending and other non-purchased states are skipped, so they never turn Pro on.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            if (!purchase.isAcknowledged()) {
                // The acknowledgement result is only logged; the paid flag below is set whether or
                // not it succeeds.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build(),
                        billingResult -> Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()));
            }
            PreferenceUtil preferenceUtil = PreferenceUtil.getInstance(context);
            if (!preferenceUtil.isProVersion(true)) {
                preferenceUtil.setProVersionPaid(true);
                // Posted so App.notifyProVersionChanged runs on the main thread, matching the
                // broadcast path.
                mainHandler.post(() -> App.notifyProVersionChanged(true));
            }
        }
    }

    /**
     * Billing period in ISO 8601, e.g. P3D, P1W, P1M; a month counts as 30 days.
     */
    private static int periodDays(String period) {
        // Adds up every number-unit pair it finds. Examples: "P1W3D" gives 7 + 3 = 10, "P2M" gives
        // 60, and "P1Y" gives 0 because Y is not matched.
        int days = 0;
        Matcher matcher = Pattern.compile("(\\d+)([DWM])").matcher(period);
        while (matcher.find()) {
            int n = Integer.parseInt(matcher.group(1));
            switch (matcher.group(2)) {
                case "W":
                    days += n * 7;
                    break;
                case "M":
                    days += n * 30;
                    break;
                default:
                    days += n;
            }
        }
        return days;
    }

    /**
     * Wraps the library object; purchase reads the package-private field to launch the flow.
     */
    public static class ProductDetails {
        final com.android.billingclient.api.ProductDetails productDetails;

        ProductDetails(com.android.billingclient.api.ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public String getPrice() {
            // Works only for one-time products; the library returns null offer details for a
            // subscription.
            return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
    }

    /**
     * The product's first offer: a free phase gives freeTrialDays, the paid phase the price.
     */
    public static class SubscriptionOffer {
        public final com.android.billingclient.api.ProductDetails productDetails;
        public final String offerToken;
        /**
         * Holds the formatted price of the last paid phase in the list, whatever its billing
         * period; stays null if every phase is free.
         */
        public String monthlyPrice;
        /**
         * Stays 0 with no free phase; with several free phases, the last one wins.
         */
        public int freeTrialDays = 0;

        SubscriptionOffer(com.android.billingclient.api.ProductDetails productDetails) {
            this.productDetails = productDetails;
            com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails offer = productDetails.getSubscriptionOfferDetails().get(0);
            offerToken = offer.getOfferToken();
            for (com.android.billingclient.api.ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                // Example: phases [0 micros, P7D] and [paid, P1M] give freeTrialDays 7 and
                // monthlyPrice set to the second phase's formatted price.
                if (phase.getPriceAmountMicros() == 0) {
                    freeTrialDays = periodDays(phase.getBillingPeriod());
                } else {
                    monthlyPrice = phase.getFormattedPrice();
                }
            }
        }
    }

    private interface OnSetupFinished {
        void onSetupFinished(BillingResult billingResult);
    }

    public interface OnProductDetailsResponse {
        void onError(String message);

        void onSuccess(ProductDetails productDetails);
    }

    public interface OnSubscriptionOfferResponse {
        void onError(String message);

        void onSuccess(SubscriptionOffer offer);
    }
}
