/*
 * Keeps at most one loaded interstitial ad in a process-wide singleton and shows it on request.
 * loadAd starts a request on the main thread unless an ad is already held, and the load callback
 * stores the result in mInterstitialAd. showAd records the show time in PreferenceUtil and shows
 * the held ad. Once the ad is dismissed or fails to show, showAd clears the field and starts
 * loading the next one. canShowAd combines the loaded check with Util.canShowInterstitial. Without
 * an ad, showAd just reports closed, so the caller's flow goes on.
 */
package com.prilenex.worldtv.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;

public class InterstitialAdLoader {

    public static final String TAG = "InterstitialAdLoader";

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile InterstitialAdLoader sInstance;

    /**
     * Null means no ad is ready; set by the load callback and cleared once an ad is shown,
     * dismissed or fails.
     */
    private InterstitialAd mInterstitialAd;

    private InterstitialAdLoader() {

    }

    public static InterstitialAdLoader getInstance() {
        if (sInstance == null) {
            synchronized (InterstitialAdLoader.class) {
                if (sInstance == null) {
                    sInstance = new InterstitialAdLoader();
                }
            }
        }
        return sInstance;
    }

    public void loadAd(Context context) {
        // Returns early while an ad is held so a second request doesn't replace it.
        if (mInterstitialAd != null) {
            Log.d(TAG, "loadAd: already loaded");
            return;
        }
        Log.d(TAG, "loadAd: loading");
        // The request is posted to the main executor, so loadAd can be called from any thread
        // while the ad library still gets its load call on the main thread.
        ContextCompat.getMainExecutor(context).execute(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(context, AppTargetUtil.getInterstitialAdmobID(), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd;
                                Log.i(TAG, "loadAd: onAdLoaded");
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                Log.e(TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                                mInterstitialAd = null;
                            }
                        });
            }
        });
    }

    public void showAd(Activity activity, OnAdListener onAdListener) {
        if (mInterstitialAd != null) {
            // The timestamp is written before show, so it is recorded even if the ad then fails to
            // show.
            PreferenceUtil.getInstance(activity).setLastInterstitialAt(System.currentTimeMillis());
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "showAd: The ad was dismissed.");
                    if (onAdListener != null) onAdListener.onAdClosed();
                    // The field is cleared before loadAd, since loadAd returns at once while an ad
                    // is still held.
                    mInterstitialAd = null;
                    // The activity serves as the context for the next load, so a later showAd can
                    // have an ad ready.
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // Called when fullscreen content failed to show.
                    Log.d(TAG, "showAd: The ad failed to show." + adError.getMessage());
                    // A failed show still reports closed so that the caller's flow continues. The
                    // failed ad is dropped and the next one starts loading.
                    if (onAdListener != null) onAdListener.onAdClosed();
                    mInterstitialAd = null;
                    loadAd(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    mInterstitialAd = null;
                }
            });
            mInterstitialAd.show(activity);
        } else {
            // With no ad held, closed is reported at once, so the caller goes on as if an ad had
            // been seen.
            if (onAdListener != null) {
                onAdListener.onAdClosed();
            }
        }
    }

    public boolean canShowAd(Context context) {
        Log.d(TAG, "canShowAd: ad loaded: " + (mInterstitialAd != null));
        // Both must hold; for example, a loaded ad with Util.canShowInterstitial false gives
        // false.
        return mInterstitialAd != null && Util.canShowInterstitial(context);
    }

    public interface OnAdListener {

        void onAdClosed();
    }
}
