/*
 * Builds an AppLovin MAX adaptive banner that fills the parent's width and starts its first load
 * only once the SDK reports it is initialized. The class is its own ad listener: load success and
 * failure set the base flags, and clicks go to the registered listener. Visibility changes also
 * start or stop the view's auto-refresh.
 */
package com.prilenex.worldtv.ads.banner.loaders;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.prilenex.worldtv.util.AppTargetUtil;

public class AppLovinBanner extends AbsBannerLoader implements MaxAdViewAdListener {

    private static final String TAG = "AppLovinBanner";

    private final MaxAdView adView;

    public AppLovinBanner(Activity context) {
        super();
        String adUnitId = AppTargetUtil.getAppLovinBannerId();
        // A missing id becomes an empty string, so the view can still be created and getBanner
        // never returns null. The empty id is then treated as a failure.
        if(adUnitId == null) adUnitId = "";
        adView = new MaxAdView(adUnitId, context /* Activity context */);

        // Returning here leaves the SDK uninitialized and the listener unset, so no callback will
        // change the flags afterwards.
        if(adUnitId.equals("")) {
            setFailedToLoad(true);
            return;
        }
        AppLovinSdk.getInstance( context ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( context, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                Log.d(TAG, "onSdkInitialized: ");
                // The load is issued from this callback, so loaded stays false at least until
                // initialization finishes.
                adView.loadAd();
            }
        } );

        // Stretch to the width of the screen
        final int width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Adaptive banner height, converted to pixels
        int heightPx = AppLovinSdkUtils.dpToPx( context, MaxAdFormat.BANNER.getAdaptiveSize( context ).getHeight() );

        adView.setLayoutParams( new FrameLayout.LayoutParams( width, heightPx) );

        // Enable adaptive banner sizing
        adView.setExtraParameter( "adaptive_banner", "true" );

        adView.setListener(this);
    }

    @Override
    public View getBanner() {
        return adView;
    }

    @Override
    public void setVisibility(boolean visible) {
        super.setVisibility(visible);
        Log.d(TAG, "setVisibility: " + visible);
        // A hidden banner stops auto-refresh, so it is not reloaded while GONE. Showing it starts
        // refresh again.
        if(visible) {
            adView.setVisibility(View.VISIBLE);
            adView.startAutoRefresh();
        } else {
            adView.setVisibility(View.GONE);
            adView.stopAutoRefresh();
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        setAdLoaded(true);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (onBannerClickListener != null) {
            onBannerClickListener.onBannerClicked();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Only the failed flag is set and loaded keeps its old value. A banner that loaded once
        // and then fails on a refresh therefore reports both flags as true.
        Log.e(TAG, "onAdLoadFailed: adUnitId: " + adUnitId + ", code: " + error.getCode() + ", msg: " + error.getMessage());
        setFailedToLoad(true);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }

    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }


}
