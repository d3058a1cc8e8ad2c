/*
 * Builds a fixed-size AdMob banner view and starts a single load request from the constructor. The
 * SDK's listener callbacks set the base class's loaded and failed flags, and clicks are forwarded
 * to the registered listener. Callers keep the view returned by getBanner and read the flags to
 * learn the outcome.
 */
package com.prilenex.worldtv.ads.banner.loaders;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.prilenex.worldtv.util.AppTargetUtil;

public class AdMobBannerLoader extends AbsBannerLoader {

    public static final String TAG="AdMobBannerLoader";
    final AdView adView;

    public AdMobBannerLoader(Context context) {
        super();
        // Initialization starts with an empty completion callback, and the banner below is built
        // and loaded without waiting for it.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // BannerAds
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);

        String bannerAdUnitId = AppTargetUtil.getAdmobBannerId();
        // Without a unit id the view is still returned by getBanner but is never loaded, and the
        // loader reports failure at once.
        if(bannerAdUnitId == null) {
            setFailedToLoad(true);
            return;
        }
        adView.setAdUnitId(bannerAdUnitId);

        // Load Ad
        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener is attached before loadAd, so the outcome of the request is always seen by
        // these callbacks.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setAdLoaded(true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                setFailedToLoad(true);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "onAdClicked: ");
                // A click listener set after construction still takes effect, because the field is
                // read when the click happens.
                if (onBannerClickListener != null) {
                    onBannerClickListener.onBannerClicked();
                }
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
        adView.loadAd(adRequest);
    }

    @Override
    public View getBanner() {
        return adView;
    }

    @Override
    public void setVisibility(boolean visible) {
        super.setVisibility(visible);
        Log.d(TAG, "setVisibility: " + visible);
        // GONE rather than INVISIBLE, so a hidden banner gives up its space in the layout.
        adView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
