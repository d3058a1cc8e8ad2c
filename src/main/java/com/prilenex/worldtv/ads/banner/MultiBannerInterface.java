/*
 * Methods BannerSwitcher calls on the view it binds to show banners.
 */
package com.prilenex.worldtv.ads.banner;

import android.view.View;

public interface MultiBannerInterface {
    void startBannerRotation();

    void setPadding(int top, int bottom);

    void attachBanner(View bannerView);

    void detachBanner();
}
