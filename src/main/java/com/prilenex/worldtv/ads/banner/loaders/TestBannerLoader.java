/*
 * Supplies a plain colored strip, 100 pixels high and full width, that is marked loaded as soon as
 * it is built, so no network request is involved. setFailure lets a caller force the failed state,
 * and setVisibility hides the strip with GONE.
 */
package com.prilenex.worldtv.ads.banner.loaders;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class TestBannerLoader extends AbsBannerLoader {

    private static final String TAG = "TestBannerLoader";
    final LinearLayout bannerView;

    public TestBannerLoader(Context context, int backgroundColor) {
        super();
        bannerView = new LinearLayout(context);
        bannerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        // backgroundColor must be a color resource id rather than a color value, because it is
        // resolved through ContextCompat.getColor.
        bannerView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        setAdLoaded(true);
        setFailedToLoad(false);
    }

    public void setFailure() {
        // loaded stays true, so after this call both flags read true.
        setFailedToLoad(true);
    }

    @Override
    public View getBanner() {
        return bannerView;
    }

    @Override
    public void setVisibility(boolean visible) {
        super.setVisibility(visible);
        Log.d(TAG, "setVisibility: " + visible);
        bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
