/*
 * Holds process-wide state for the app and runs its startup work. onCreate stores the static
 * instance, initializes Firebase, posts user info and saves the returned token and bot flag,
 * preloads an interstitial, starts loading an app-open ad, and relays "pro_trial_change" local
 * broadcasts to the static Pro listener. showAdIfAvailable shows the loaded app-open ad once and
 * drops it after dismissal or a failed show. The billing client is created on first request and
 * reused.
 */
package com.prilenex.worldtv;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.FirebaseApp;
import com.prilenex.worldtv.ads.InterstitialAdLoader;
import com.prilenex.worldtv.billing.BillingClientLifecycle;
import com.prilenex.worldtv.server.tracking.UserTrackingApi;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.PreferenceUtil;

public class App extends Application {
    private static final String TAG = "App";

    /**
     * Null until onCreate runs, so getInstance called before that returns null.
     */
    private static App sInstance;
    /**
     * A single static slot: setting a listener replaces the previous one, and null clears it.
     */
    private static OnProVersionChangedListener sOnProVersionChangedListener;

    private BillingClientLifecycle billingClientLifecycle;
    private AppOpenAd appOpenAd;
    /**
     * Set before the ad is shown, so a second showAdIfAvailable call while the ad is up takes the
     * early-return path; setAppOpenAdDisplayed can clear it.
     */
    private boolean appOpenAdDisplayed;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so anything later in onCreate, and every callback, can reach getInstance.
        sInstance = this;
        FirebaseApp.initializeApp(this);

        // The result arrives asynchronously. On failure the error is only logged, so the stored
        // token and bot flag keep whatever values they had.
        UserTrackingApi.postUserInfo(this, PreferenceUtil.getInstance(this).getUserID(), new UserTrackingApi.OnResultListener<UserTrackingApi.ApiResponse>() {
            @Override
            public void success(UserTrackingApi.ApiResponse response) {
                PreferenceUtil.getInstance(App.this).setAppManagementToken(response.getToken());
                PreferenceUtil.getInstance(App.this).setIsBot(response.isBot());
            }

            @Override
            public void failure(Exception e) {
                Log.e(TAG, "postUserInfo: ", e);
            }
        });

        InterstitialAdLoader.getInstance().loadAd(this);

        // Loading is asynchronous, so appOpenAd stays null until onAdLoaded. A showAdIfAvailable
        // call that comes earlier completes at once without an ad.
        AppOpenAd.load(this, AppTargetUtil.getAppStartAdmobID(), new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e(TAG, "AppOpenAd onAdFailedToLoad: " + loadAdError.getMessage());
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "active" extra counts as false.
                notifyProVersionChanged(intent.getBooleanExtra("active", false));
            }
        }, new IntentFilter("pro_trial_change"));
    }

    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener listener) {
        // The listener is called exactly once, either here or later from one of the full-screen
        // callbacks.
        if (appOpenAd == null || appOpenAdDisplayed) {
            listener.onShowAdComplete();
            return;
        }
        appOpenAdDisplayed = true;
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Dropping the ad means later calls complete immediately, even after the displayed
                // flag is reset.
                appOpenAd = null;
                listener.onShowAdComplete();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                appOpenAd = null;
                listener.onShowAdComplete();
            }
        });
        appOpenAd.show(activity);
    }

    public void setAppOpenAdDisplayed(boolean displayed) {
        appOpenAdDisplayed = displayed;
    }

    public BillingClientLifecycle getBillingClientLifecycle() {
        // Created on first call; every later call returns the same instance.
        if (billingClientLifecycle == null) {
            billingClientLifecycle = new BillingClientLifecycle(this);
        }
        return billingClientLifecycle;
    }

    public static void setOnProVersionChangedListener(OnProVersionChangedListener listener) {
        sOnProVersionChangedListener = listener;
    }

    /**
     * Does nothing when no listener is set. The broadcast receiver calls it on the main thread,
     * and the billing code posts its call to the main looper.
     */
    public static void notifyProVersionChanged(boolean proVersion) {
        if (sOnProVersionChangedListener != null) {
            sOnProVersionChangedListener.onProVersionChanged(proVersion);
        }
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    public interface OnProVersionChangedListener {
        void onProVersionChanged(boolean isPro);
    }
}
