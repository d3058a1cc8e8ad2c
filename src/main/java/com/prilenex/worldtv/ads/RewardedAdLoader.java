/*
 * Holds at most one rewarded ad in a process-wide singleton and publishes whether one is loaded
 * through adLoadedChangeLd, so screens can observe it. loadAd requests an ad unless one is held;
 * its callback stores the ad and posts true, or posts false on failure. showRewardedAd shows the
 * held ad and notes in a shared flag whether the reward was earned. When the ad is dismissed or
 * fails to show, it drops the ad, posts false, starts the next load and tells the listener whether
 * a reward was earned.
 */
package com.prilenex.worldtv.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.prilenex.worldtv.util.AppTargetUtil;

public class RewardedAdLoader {
    /**
     * LiveData.setValue must run on the main thread; every update here happens inside the ad
     * library's callbacks.
     */
    private final MutableLiveData<Boolean> adLoadedChangeLd = new MutableLiveData<>();
    private RewardedAd mRewardedAd;

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile RewardedAdLoader sInstance;

    private static final String TAG = "RewardedAdLoader";

    public static RewardedAdLoader getInstance() {
        if (sInstance == null) {
            synchronized (RewardedAdLoader.class) {
                if (sInstance == null) {
                    sInstance = new RewardedAdLoader();
                }
            }
        }
        return sInstance;
    }

    public void loadAd(Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Returns early while an ad is held; nothing is posted then, so observers keep the last
        // value.
        if (mRewardedAd != null) {
            Log.w(TAG, "loadAd: ad already loaded");
            return;
        }
        RewardedAd.load(context, AppTargetUtil.getRewardedAdId(),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        Log.d(TAG, loadAdError.getMessage());
                        mRewardedAd = null;
                        adLoadedChangeLd.setValue(false);
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        Log.d(TAG, "Ad was loaded.");
                        adLoadedChangeLd.setValue(true);
                    }
                });
    }

    public LiveData<Boolean> getAdLoadedChangeLd() {
        return adLoadedChangeLd;
    }

    /**
     * Synchronous check of the same state the LiveData reports.
     */
    public boolean adLoaded() {
        return mRewardedAd != null;
    }

    public void showRewardedAd(Activity activity, OnEventListener onEventListener) {
        // Without a held ad nothing is shown and the listener is never called.
        if (mRewardedAd == null) {
            return;
        }
        // A one-element array lets the reward callback set a flag that the dismissal callback
        // reads later. For example, if the user closes the ad early, the flag stays false and the
        // listener gets onAdDismissed(false).
        final boolean[] rewarded = {false};
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad was shown.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show. Handled like a dismissal without a reward.
                Log.d(TAG, "Ad failed to show.");
                // The field is cleared before loadAd, because loadAd returns at once while an ad
                // is still held.
                mRewardedAd = null;
                adLoadedChangeLd.setValue(false);
                loadAd(activity);
                onEventListener.onAdDismissed(false);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Log.d(TAG, "Ad was dismissed.");
                mRewardedAd = null;
                adLoadedChangeLd.setValue(false);
                loadAd(activity);
                // Passes true only if onUserEarnedReward ran before the dismissal.
                onEventListener.onAdDismissed(rewarded[0]);
            }
        });
        mRewardedAd.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                Log.d(TAG, "The user earned the reward.");
                rewarded[0] = true;
            }
        });
    }

    public interface OnEventListener {
        void onAdDismissed(boolean rewarded);
    }
}
