/*
 * Creates a 50 dp high Facebook Audience Network banner and requests it once from the constructor,
 * with the loader itself as the ad listener. Errors set the failed flag, a load sets the loaded
 * flag and clicks go to the registered listener. Impressions are only logged.
 */
package com.prilenex.worldtv.ads.banner.loaders;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.prilenex.worldtv.util.AppTargetUtil;

public class FacebookBannerLoader extends AbsBannerLoader implements AdListener {

    private static final String TAG="FacebookBannerLoader";
    final AdView adView;

    public FacebookBannerLoader(Context context) {
        super();
        // Creating BannerAds
        String bannerPlacementId = AppTargetUtil.getFacebookBannerPlacementId();
        adView = new AdView(context, bannerPlacementId, AdSize.BANNER_HEIGHT_50);

        // The placement id is read a second time here. If it is null, the view exists but no
        // request is sent, and failure is reported at once.
        if(AppTargetUtil.getFacebookBannerPlacementId() == null) {
            setFailedToLoad(true);
            return;
        }
        // Request Ad

        adView.loadAd(adView.buildLoadAdConfig().withAdListener(this).build());

    }

    @Override
    public View getBanner() {
        return adView;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        setFailedToLoad(true);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.d(TAG, "onAdLoaded: " + System.currentTimeMillis()/1000);
        setAdLoaded(true);
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (onBannerClickListener != null) {
            onBannerClickListener.onBannerClicked();
        }
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.d(TAG, "onLoggingImpression: " );

    }
}
