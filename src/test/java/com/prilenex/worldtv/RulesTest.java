/*
 * Checks the Pro, trial, banner, interstitial, fullscreen and promotion rules against the
 * preferences and remote-config values they read. setUp resets the app singletons, empties the
 * remote-config defaults and waits until the config wrapper has applied its own defaults, so each
 * test starts from the app's default configuration. The remote-config instance outlives a single
 * test, so any test that changes defaults puts the app's defaults back in finally.
 */
package com.prilenex.worldtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prilenex.worldtv.ads.InterstitialAdLoader;
import com.prilenex.worldtv.billing.Promotions;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil;
import com.prilenex.worldtv.util.PreferenceUtil;
import com.prilenex.worldtv.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The Pro, banner, interstitial and promotion rules the Pro version and the ads rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * 1000 × 60 × 60 = 3,600,000 ms. This fits in an int, and the day below multiplies it as a
     * long.
     */
    private static final long HOUR = 1000 * 60 * 60;
    private App app;
    private PreferenceUtil prefs;
    private FirebaseRemoteConfigUtil config;

    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
        app = App.getInstance();
        prefs = PreferenceUtil.getInstance(app);
        config = freshConfig();
    }

    @Test
    public void proAndTrialRules() {
        long now = System.currentTimeMillis();
        assertFalse(prefs.isProVersion());
        assertTrue(prefs.canShowBanner());

        // A trial ending one hour from now counts as Pro and hides the banner, yet
        // isProVersion(true) stays false. Going by these cases, the true flag counts only a paid
        // Pro.
        prefs.setIsTemporarilyPro(now + HOUR);
        assertTrue(prefs.isProVersion());
        assertFalse(prefs.isProVersion(true));
        assertFalse(prefs.canShowBanner());

        // A trial end one second in the past no longer counts, and the banner returns.
        prefs.setIsTemporarilyPro(now - 1000);
        assertFalse(prefs.isProVersion());
        assertTrue(prefs.canShowBanner());

        prefs.setProVersionPaid(true);
        assertTrue(prefs.isProVersion());
        assertTrue(prefs.isProVersion(true));
        assertFalse(prefs.canShowBanner());
    }

    @Test
    public void interstitialAndFullscreenRules() {
        // Under the app's default config, both interstitials and the fullscreen banner are off.
        assertFalse(Util.canShowInterstitial(app));
        assertFalse(Util.bannerFullscreenOn(app));

        Map<String, Object> on = new HashMap<>(AppTargetUtil.getFirebaseDefaultConfig());
        on.put(FirebaseRemoteConfigUtil.CONFIG_INTERSTITIALS_ON, true);
        on.put(FirebaseRemoteConfigUtil.CONFIG_INTERSTITIALS_INITIAL_CONTENT_DELAY_SECS, 60);
        on.put(FirebaseRemoteConfigUtil.CONFIG_FULLSCREEN_ON, true);
        on.put(FirebaseRemoteConfigUtil.CONFIG_FULLSCREEN_PROBABILITY, 100);
        try {
            setDefaults(on);
            long now = System.currentTimeMillis();
            assertTrue(Util.canShowInterstitial(app));
            // An interstitial shown just now blocks another one. One shown 61,000 ms ago, just
            // over the 60 s set above, allows it again.
            prefs.setLastInterstitialAt(now);
            assertFalse(Util.canShowInterstitial(app));
            prefs.setLastInterstitialAt(now - 61_000);
            assertTrue(Util.canShowInterstitial(app));
            // Allowed, but the ad network filled nothing.
            assertFalse(InterstitialAdLoader.getInstance().canShowAd(app));

            assertTrue(Util.bannerFullscreenOn(app));
            // A Pro trial and a closed bottom banner each turn the fullscreen banner off.
            // setIsTemporarilyPro(0) ends the trial first, so the second case is tested on its
            // own.
            prefs.setIsTemporarilyPro(now + HOUR);
            assertFalse(Util.bannerFullscreenOn(app));
            prefs.setIsTemporarilyPro(0);
            prefs.setBannerBottomClosed(true);
            assertFalse(Util.bannerFullscreenOn(app));
        } finally {
            // The banner flag and the defaults are put back even on failure, since both outlive
            // this test.
            prefs.setBannerBottomClosed(false);
            setDefaults(AppTargetUtil.getFirebaseDefaultConfig());
        }
    }

    @Test
    public void promotionRemainingDays() {
        long day = 24 * HOUR;
        long now = System.currentTimeMillis();
        // An end 3 days and an hour ahead gives 3, so the extra hour is dropped. An end 5 days and
        // an hour in the past gives 5. An end 30 days ahead gives 30, while 31 days ahead gives 7,
        // as does the app's current promotion.
        assertEquals(3, product(now + 3 * day + HOUR).getRemainingDays());
        assertEquals(5, product(now - 5 * day - HOUR).getRemainingDays());
        assertEquals(30, product(now + 30 * day + HOUR).getRemainingDays());
        assertEquals(7, product(now + 31 * day + HOUR).getRemainingDays());
        assertEquals(7, Promotions.getCurrentPromotion(app).getRemainingDays());
    }

    private static Promotions.Product product(long finishAt) {
        return new Promotions.Product("p", "p", true, finishAt);
    }

    /** The wrapper once its own defaults have arrived: the defaults a former test left are emptied first. */
    public static FirebaseRemoteConfigUtil freshConfig() {
        // Emptying first keeps a value left by a former test from satisfying bannerOn before the
        // wrapper's own defaults have been applied.
        setDefaults(new HashMap<>());
        FirebaseRemoteConfigUtil config = FirebaseRemoteConfigUtil.getInstance();
        assertTrue(Screens.waitFor(config::bannerOn));
        return config;
    }

    public static void setDefaults(Map<String, Object> defaults) {
        // setDefaultsAsync returns a task. Waiting for it to complete, while idling the main
        // looper, keeps later reads from seeing the old defaults.
        Task<Void> task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
        assertTrue(Screens.waitFor(task::isComplete));
    }
}
