/*
 * Full-screen purchase offer for the pro version, built as a dialog fragment. getBuyProDialog
 * reads the current product and two remote-config flags, creates the fragment, hands it the shared
 * billing client, and sets a listener that buys the product when the one-time button is pressed.
 * onCreateDialog inflates and sizes the layout, hides prices and the subscription button, then
 * asks the billing client for the product price. That success callback, posted to the UI thread,
 * shows the one-time price if enabled and only then requests the yearly or standard subscription
 * offer. When the offer loads, the subscription button appears with trial and price text and
 * starts the store flow on click. If the offer fails, the one-time button is recolored instead.
 */
package com.prilenex.worldtv.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import com.prilenex.worldtv.App;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil;

public class ProVersionDialog extends AppCompatDialogFragment {
    private static final String TAG = "ProVersionDialog";
    /**
     * Set only through setOnEventListener. When it is null, the one-time button just dismisses the
     * dialog.
     */
    private OnEventListener onEventListener;
    /**
     * Held as fields so the asynchronous billing callbacks can fill these views after
     * onCreateDialog has returned.
     */
    private TextView currentPrice;
    private ProVersionFeatureItem payOnlyOnce;
    /**
     * Supplied by getBuyProDialog, or fetched from App in onCreateDialog if it is still null. It
     * is not restored when the fragment is recreated.
     */
    private BillingClientLifecycle mBillingClientLifecycle;
    /**
     * Null only for an instance made by the no-argument constructor, which onCreateDialog treats
     * as a recreated copy.
     */
    private final Promotions.Product mProduct;
    private final boolean yearlySubscription;
    private final boolean oneTimePurchaseOn;

    /**
     * Used when the system recreates the dialog. The product, billing client and listener come
     * only from getBuyProDialog, so that copy closes itself and the offer is opened again.
     */
    public ProVersionDialog() {
        this(null, false, false);
    }

    public ProVersionDialog(Promotions.Product mProduct, boolean yearlySubscription, boolean oneTimePurchaseOn) {
        this.mProduct = mProduct;
        this.yearlySubscription = yearlySubscription;
        this.oneTimePurchaseOn = oneTimePurchaseOn;
    }

    /**
     * The three values live in final fields, not in the arguments Bundle, which stays empty, so
     * none of them survives recreation.
     */
    public static ProVersionDialog create(Promotions.Product mProduct, boolean yearlySubscription, boolean oneTimePurchaseOn) {
        ProVersionDialog instance = new ProVersionDialog(mProduct, yearlySubscription, oneTimePurchaseOn);
        instance.setArguments(new Bundle());
        return instance;
    }

    /**
     * Returns this so the call can be chained after create.
     */
    public ProVersionDialog setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
        return this;
    }

    /**
     * Pressed and all other states both get a rounded shape in primaryColor with radius
     * rounded_btn_radius. Stroke width 0 draws no border.
     */
    static StateListDrawable getButtonBackground(Context context, int primaryColor) {
        GradientDrawable enabledDrawable = new GradientDrawable();
        enabledDrawable.setColor(primaryColor);
        enabledDrawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.rounded_btn_radius));
        enabledDrawable.setStroke(0, 1);
        enabledDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setColor(primaryColor);
        pressedDrawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.rounded_btn_radius));
        pressedDrawable.setStroke(0, 1);
        pressedDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so a pressed state is checked before
        // the catch-all one.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(new int[]{}, enabledDrawable);

        return drawable;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog is declared NonNull, so even the copy that closes itself must hand back a
        // plain default dialog.
        if (mProduct == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // getTheme supplies FullscreenDialogTheme to the builder as well.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // The AlertDialog provides the container, so inflating with a null parent is intended
        // here.
        @SuppressLint("InflateParams") final View view = layoutInflater.inflate(R.layout.dialog_buy_pro_version, null);
        final Dialog dialog = builder.setView(view).create();
        // lp starts as a copy of the window's current attributes, so writing it back changes only
        // width and height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        // The window is sized to the display's exact pixel size, for example 1080 by 2340, through
        // both setLayout and the attributes. The root's minimum height is set to the same height
        // so the content fills the screen.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        dialog.getWindow().setLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);
        lp.width = displayMetrics.widthPixels;
        lp.height = displayMetrics.heightPixels;
        dialog.getWindow().setAttributes(lp);
        ((ConstraintLayout) view.findViewById(R.id.root)).setMinHeight(displayMetrics.heightPixels);

        LinearLayout buySubscriptionButton = view.findViewById(R.id.buy_subscription_button);
        final TextView buySubTitle = view.findViewById(R.id.buy_subscription_title);
        final TextView buySubText = view.findViewById(R.id.buy_subscription_subtitle);
        LinearLayout buyOnetimePurchaseButton = view.findViewById(R.id.buy_button);
        final TextView bottomContent = view.findViewById(R.id.bottom_content);
        final String premiumVersionName = AppTargetUtil.getPremiumVersionName();
        // Cleared here and filled only once a subscription offer arrives. Without an offer it
        // stays empty.
        bottomContent.setText("");
        final int primaryColor = ContextCompat.getColor(getContext(), AppTargetUtil.getPrimaryResColor());

        // The one-time button starts grey and turns to the primary color only in the subscription
        // error callback below.
        int greyColor = ContextCompat.getColor(getContext(), R.color.grey_500);
        buyOnetimePurchaseButton.setBackgroundColor(greyColor);
        buyOnetimePurchaseButton.setBackground(getButtonBackground(getContext(), greyColor));

        // Eight radii, one x and y pair per corner, each 15 dp in pixels. For example, density 2.0
        // gives 30 px per corner.
        float[] outerR = new float[]{15f * getResources().getDisplayMetrics().density, 15f * getResources().getDisplayMetrics().density, 15f * getResources().getDisplayMetrics().density, 15f * getResources().getDisplayMetrics().density, 15f * getResources().getDisplayMetrics().density, 15f * getResources().getDisplayMetrics().density, 15f * getResources().getDisplayMetrics().density, 15f * getResources().getDisplayMetrics().density};
        RoundRectShape roundRect = new RoundRectShape(outerR, null, null);
        final ShapeDrawable drawable = new ShapeDrawable(roundRect);
        drawable.getPaint().setColor(primaryColor);
        currentPrice = view.findViewById(R.id.current_price);
        // Hidden until the product price arrives and one-time purchase is on.
        currentPrice.setVisibility(View.GONE);

        // Fallback when the dialog was not built through getBuyProDialog: the client is taken from
        // App and tied to this fragment's lifecycle.
        if (mBillingClientLifecycle == null) {
            mBillingClientLifecycle = ((App) getActivity().getApplication()).getBillingClientLifecycle();
            getLifecycle().addObserver(mBillingClientLifecycle);
        }

        LinearLayout list = view.findViewById(R.id.pro_features_list);
        // Rows appear in insertion order: remove ads, the hidden pay-once row, future features,
        // then support.
        list.addView(new ProVersionFeatureItem(getContext(), getString(R.string.remove_ads_permanently)));

        // Placeholder row whose text needs the price, so it stays hidden until the product details
        // arrive.
        payOnlyOnce = new ProVersionFeatureItem(getContext(), "");
        list.addView(payOnlyOnce);
        list.addView(new ProVersionFeatureItem(getContext(), getString(R.string.future_premium_features)));
        payOnlyOnce.setVisibility(View.GONE);
        list.addView(new ProVersionFeatureItem(getContext(), getString(R.string.support_further_development)));

        LinearLayout header = view.findViewById(R.id.header_ll);
        header.setBackgroundColor(primaryColor);

        // The listener is told before the dismiss. With getBuyProDialog, it starts the purchase of
        // product.id.
        buyOnetimePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onEventListener != null) {
                    onEventListener.onConfirmClicked();
                }
                dismiss();
            }
        });
        // The subscription button stays hidden until an offer loads. The one-time button stays
        // visible, in grey, only when one-time purchase is on.
        buySubscriptionButton.setVisibility(View.GONE);
        if (!oneTimePurchaseOn) {
            buyOnetimePurchaseButton.setVisibility(View.GONE);
            payOnlyOnce.setVisibility(View.GONE);
            currentPrice.setVisibility(View.GONE);
        }
        // The subscription offer is requested only from this success path. If the price lookup
        // fails, onError does nothing, so no subscription button ever appears and the price stays
        // hidden.
        mBillingClientLifecycle.getProductInfo(getActivity(), mProduct.id, new BillingClientLifecycle.OnProductDetailsResponse() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onSuccess(final BillingClientLifecycle.ProductDetails productDetails) {
                final String price = productDetails.getPrice();
                Log.d(TAG, "onSuccess: price: " + productDetails.getPrice());
                // The callback may arrive after the fragment has left its activity, and then no
                // view is touched. Otherwise, updates go through runOnUiThread so the callback may
                // come from any thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Errors here, such as getString failing once the fragment is
                            // detached, are logged instead of crashing.
                            try {
                                if (oneTimePurchaseOn) {
                                    buyOnetimePurchaseButton.setVisibility(View.VISIBLE);
                                    // The localized price string from the store goes unchanged
                                    // into both the pay-once row and the large price text.
                                    payOnlyOnce.setText(getString(R.string.pay_only_once_x, price));
                                    payOnlyOnce.setVisibility(View.VISIBLE);

                                    currentPrice.setText(price);
                                    currentPrice.setVisibility(View.VISIBLE);
                                } else {
                                    payOnlyOnce.setVisibility(View.GONE);
                                    currentPrice.setVisibility(View.GONE);
                                    buyOnetimePurchaseButton.setVisibility(View.GONE);
                                }
                                // The remote-config flag picks the offer id: true gives
                                // proversion_sub_yearly, false gives proversion_sub_standard.
                                String subscriptionOfferId = yearlySubscription ? "proversion_sub_yearly" : "proversion_sub_standard";
                                // Requested only after the product price has loaded, so price can
                                // be quoted in the combined bottom text.
                                mBillingClientLifecycle.getSubscriptionOffer(getActivity(), subscriptionOfferId, new BillingClientLifecycle.OnSubscriptionOfferResponse() {
                                    @Override
                                    public void onError(String message) {
                                        Log.e(TAG, "onError: " + message);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // With no subscription offer, the one-time button
                                                    // switches from grey to the primary color. If
                                                    // one-time purchase is off, that button is already
                                                    // hidden.
                                                    StateListDrawable drawable = getButtonBackground(getActivity(), primaryColor);
                                                    buyOnetimePurchaseButton.setBackground(drawable);
                                                    buySubscriptionButton.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onSuccess(final BillingClientLifecycle.SubscriptionOffer offer) {
                                        Log.d(TAG, "onSuccess: token: " + offer + "\nprice: " + offer.monthlyPrice + "\nfree trial days: " + offer.freeTrialDays);
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs only after an offer has loaded, so a click
                                                    // can never start a flow without an offer token.
                                                    buySubscriptionButton.setVisibility(View.VISIBLE);

                                                    String period = yearlySubscription ? getString(R.string.year) : getString(R.string.month);
                                                    // Arguments in order: premiumVersionName twice, the
                                                    // offer's monthlyPrice, then the localized year or
                                                    // month word.
                                                    String bottomContentText = getString(R.string.subscription_bottom_text_v2, premiumVersionName, premiumVersionName, offer.monthlyPrice, period);
                                                    if (oneTimePurchaseOn) {
                                                        // Appends the one-time alternative, using the
                                                        // product price captured in the outer callback.
                                                        bottomContentText += " " + getString(R.string.one_time_purchase_alternative_bottom_text, premiumVersionName, price);
                                                    }

                                                    // With a trial of, say, 7 days, the title names the
                                                    // trial length and the subtitle gives the price per
                                                    // year or month. The trial sentence is then placed
                                                    // in front of the bottom text.
                                                    if (offer.freeTrialDays > 0) {
                                                        buySubTitle.setText(getString(R.string.test_x_days_for_free, offer.freeTrialDays));
                                                        if (yearlySubscription) {
                                                            buySubText.setText(getString(R.string.then_for_only_x_per_year, offer.monthlyPrice));
                                                        } else {
                                                            buySubText.setText(getString(R.string.then_for_only_x_per_month, offer.monthlyPrice));
                                                        }
                                                        bottomContent.setText(getString(R.string.subscription_bottom_text_free_trial, premiumVersionName, offer.freeTrialDays) + " " + bottomContentText);
                                                    } else {
                                                        // Without a trial, the subtitle is cleared and the
                                                        // bottom text is used as built.
                                                        buySubTitle.setText(getString(R.string.subscribe_now_for_only_x_per_month, offer.monthlyPrice));
                                                        buySubText.setText("");
                                                        bottomContent.setText(bottomContentText);
                                                    }

                                                    buySubscriptionButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // Starts the store purchase flow for this offer's
                                                            // token and then dismisses. The event listener is
                                                            // not notified on this path.
                                                            mBillingClientLifecycle.launchBillingFlow(getActivity(), offer.productDetails, offer.offerToken);
                                                            dismiss();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                });
                                // Only promotions trigger a second lookup, by standardProductId.
                                // Its failures are only logged.
                                if (mProduct.isPromotion && getActivity() != null) {
                                    mBillingClientLifecycle.getProductInfo(getActivity(), mProduct.standardProductId, new BillingClientLifecycle.OnProductDetailsResponse() {
                                        @Override
                                        public void onError(String message) {
                                            Log.e(TAG, "onError: " + message);
                                        }

                                        @Override
                                        public void onSuccess(BillingClientLifecycle.ProductDetails productDetails) {
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onSuccess: productDetails:", e);
                            }
                        }
                    });
                } else {
                    Log.w(TAG, "onSuccess: activity == null");
                }
            }
        });
        // Returned at once. Prices, texts and the subscription button are filled in later by the
        // callbacks above.
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The current promotion and both remote-config flags are read once, when the dialog is built,
     * not when it is shown.
     */
    private static DialogFragment getBuyProDialog(BillingClientLifecycle billingClientLifecycle, Activity activity) {
        final Promotions.Product product = Promotions.getCurrentPromotion(activity);
        boolean yearlySubscription = FirebaseRemoteConfigUtil.getInstance().subscriptionYearlyOn();
        boolean oneTimePurchaseOn = FirebaseRemoteConfigUtil.getInstance().oneTimePurchaseOn();
        final ProVersionDialog dialog = create(product, yearlySubscription, oneTimePurchaseOn);
        // Set before showing, so onCreateDialog does not fetch the client from App or register it
        // with the fragment's lifecycle.
        dialog.setBillingClientLifecycle(billingClientLifecycle);
        Log.d(TAG, "getBuyProDialog: product: " + product);
        dialog.setOnEventListener(new OnEventListener() {
            @Override
            public void onCancelClicked() {
            }

            @Override
            public void onConfirmClicked() {
                // Uses the activity passed here, not the fragment's, so the purchase needs that
                // activity to still be usable when the button is pressed.
                billingClientLifecycle.purchase(activity, product.id);
            }
        });
        return dialog;
    }

    private void setBillingClientLifecycle(BillingClientLifecycle billingClientLifecycle) {
        mBillingClientLifecycle = billingClientLifecycle;
    }

    /**
     * Registers the client as an observer of the caller's lifecycle before building the dialog.
     */
    public static DialogFragment getBuyProDialog(Lifecycle lifecycle, Activity activity) {
        BillingClientLifecycle billingClientLifecycle = ((App) activity.getApplication()).getBillingClientLifecycle();
        lifecycle.addObserver(billingClientLifecycle);
        return getBuyProDialog(billingClientLifecycle, activity);
    }

    public static DialogFragment getBuyProDialog(AppCompatActivity activity) {
        // Convenience overload that passes the activity's own lifecycle.
        return getBuyProDialog(activity.getLifecycle(), activity);
    }

    @Override
    public int getTheme() {
        // The framework reads this when creating the dialog, and onCreateDialog also passes it to
        // AlertDialog.Builder.
        return R.style.FullscreenDialogTheme;
    }

    /**
     * Only onConfirmClicked is called in this class, from the one-time purchase button. No code
     * here calls onCancelClicked.
     */
    public interface OnEventListener {
        void onCancelClicked();

        void onConfirmClicked();
    }
}
