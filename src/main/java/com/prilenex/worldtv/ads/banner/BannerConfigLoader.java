package com.prilenex.worldtv.ads.banner;

import java.util.List;

public interface BannerConfigLoader {
    /**
     * Set a callback to be notified when the config has been loaded.
     */
    void configLoadedLd(ConfigLoadedCb cb);


    /**
     * Get list of ad networks. Banners are created for these ad networks.
     * See {@link BannerSwitcher}
     */
    List<String> getAdNetworks();

    /* paddings in dp */
    int paddingTop();
    int paddingBottom();

    /**
     * Should the banner sequence start over when a new banner view is bound?
     */
    boolean resetSequenceOnActivityChange();

    /**
     * Rotation interval in milliseconds; BannerSwitcher raises anything below 5000 to 5000.
     */
    long delayMs();

    /**
     * Should we shuffle the banners?
     */
    boolean shuffleBanners();

    /**
     * Should we repeat the banner sequence?
     */
    boolean repeatBannerSequence();

    interface ConfigLoadedCb {
        /**
         * BannerSwitcher reads the config values whether successful is true or false.
         */
        void onFetch(boolean successful);
    }
}
