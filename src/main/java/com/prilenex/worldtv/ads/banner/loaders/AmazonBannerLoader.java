/*
 * Builds no view: getBanner returns null and neither flag is ever set, so this loader stays
 * neither loaded nor failed.
 */
package com.prilenex.worldtv.ads.banner.loaders;

import android.content.Context;
import android.view.View;

public class AmazonBannerLoader extends AbsBannerLoader {


    public AmazonBannerLoader(Context context) {
        super();
        // TODO Amazon Banner
    }

    @Override
    public View getBanner() {
        return null;
    }
}
