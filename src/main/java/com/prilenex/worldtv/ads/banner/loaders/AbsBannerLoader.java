/*
 * Holds the shared state of banner ad loaders. Each subclass builds a banner view and exposes it
 * through getBanner, then reports the load outcome with setAdLoaded or setFailedToLoad, which
 * callers read through loaded and failedToLoad. Subclasses read the click listener field from
 * their SDK click callbacks.
 */
package com.prilenex.worldtv.ads.banner.loaders;

import android.view.View;

public abstract class AbsBannerLoader {

    boolean failedToLoad, loaded, visible;
    OnBannerClickListener onBannerClickListener;

    public AbsBannerLoader() {
        failedToLoad = false;
        loaded = false;
        // Banners start visible. Subclasses that override setVisibility call super first, so
        // isVisible stays in step with their view.
        visible = true;
    }

    public abstract View getBanner();

    public boolean loaded() {
        return loaded;
    }

    public boolean failedToLoad() {
        return failedToLoad;
    }

    public void setFailedToLoad(boolean failedToLoad) {
        this.failedToLoad = failedToLoad;
    }

    public void setAdLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setOnBannerClickListener(OnBannerClickListener onBannerClickListener) {
        this.onBannerClickListener = onBannerClickListener;
    }

    public interface OnBannerClickListener {
        void onBannerClicked();
    }
}
