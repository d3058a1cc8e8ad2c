/*
 * Exercises the ad layer with the remote config defaults. It covers BannerSwitcher's binding and
 * rotation of banners, the loaders' handling of interstitial and rewarded ads that fail to show,
 * and how Pro status and fullscreen config change banner and system bar visibility.
 * BannerSwitcher, both loaders and the preferences are shared singletons. For that reason each
 * test starts with Screens.reset, and the fullscreen test puts the defaults and the banner flag
 * back in finally. The rotation tests drive BannerSwitcher directly, with Recorder as the bound
 * view and Config fixing the settings it reads.
 */
package com.prilenex.worldtv.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.prilenex.worldtv.App;
import com.prilenex.worldtv.R;
import com.prilenex.worldtv.RulesTest;
import com.prilenex.worldtv.Screens;
import com.prilenex.worldtv.activities.TabsActivity;
import com.prilenex.worldtv.ads.InterstitialAdLoader;
import com.prilenex.worldtv.ads.RewardedAdLoader;
import com.prilenex.worldtv.ads.banner.loaders.AppLovinBanner;
import com.prilenex.worldtv.ads.banner.loaders.TestBannerLoader;
import com.prilenex.worldtv.util.AppTargetUtil;
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil;
import com.prilenex.worldtv.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Consent, Mobile Ads, banner switching and full-screen ads with remote config's defaults. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Before
    public void setUp() throws Exception {
        Screens.backend();
        Screens.reset();
    }

    @Test
    public void consentThenMobileAdsThenBannerWithDefaults() throws Exception {
        PreferenceUtil prefs = PreferenceUtil.getInstance(App.getInstance());
        prefs.setChannelsScraped(true);
        Screens.launch();
        TabsActivity tabs = Screens.open(Screens.nextStarted());
        MultiBanner banner = tabs.findViewById(R.id.multi_banner);
        // Binding happens after the screen opens, so waitFor polls for it. With the defaults no
        // banner key is registered, so no banner view is attached, yet the container stays
        // visible.
        assertTrue(Screens.waitFor(() -> BannerSwitcher.getInstance().currentMultiBannerView == banner));
        assertTrue(BannerSwitcher.getInstance().keys.isEmpty());
        assertNull(banner.bannerView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // No interstitial is loaded, so showAdIfAvailable runs the continuation at once, which
        // done[0] records.
        assertFalse(InterstitialAdLoader.getInstance().canShowAd(tabs));
        boolean[] done = new boolean[1];
        App.getInstance().showAdIfAvailable(tabs, () -> done[0] = true);
        assertTrue(done[0]);

        prefs.setProVersionPaid(true);
        // Reopening TabsActivity with the same intent after turning Pro on shows the banner
        // container hidden.
        TabsActivity proTabs = Screens.open(tabs.getIntent());
        assertEquals(View.GONE, proTabs.findViewById(R.id.multi_banner).getVisibility());
    }

    /** Fullscreen banner mode hides the bars; a tap on an AppLovin banner closes the banner and brings the bars back. */
    @Test
    public void tapOnBannerLeavesFullscreen() throws Exception {
        PreferenceUtil prefs = PreferenceUtil.getInstance(App.getInstance());
        // The defaults are copied into a new map, so the overrides do not change the shared
        // default config.
        Map<String, Object> fullscreen = new HashMap<>(AppTargetUtil.getFirebaseDefaultConfig());
        fullscreen.put(FirebaseRemoteConfigUtil.CONFIG_FULLSCREEN_ON, true);
        fullscreen.put(FirebaseRemoteConfigUtil.CONFIG_FULLSCREEN_PROBABILITY, 100);
        try {
            RulesTest.freshConfig();
            RulesTest.setDefaults(fullscreen);
            prefs.setChannelsScraped(true);
            Screens.launch();
            TabsActivity tabs = Screens.open(Screens.nextStarted());
            View decor = tabs.getWindow().getDecorView();
            // Polls until the window's decor view has SYSTEM_UI_FLAG_FULLSCREEN set, which shows
            // that fullscreen banner mode was applied.
            assertTrue(Screens.waitFor(() -> (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0));

            AppLovinBanner appLovin = new AppLovinBanner(tabs);
            BannerSwitcher.getInstance().addBanner("applovin", appLovin);
            // Simulates a click on the AppLovin banner, registered under "applovin", with a null
            // ad argument.
            appLovin.onAdClicked(null);
            assertEquals(View.GONE, tabs.findViewById(R.id.multi_banner).getVisibility());
            assertTrue(prefs.bannerBottomClosed());
            // A visibility of 0 means every system UI flag is cleared, so the bars are shown
            // again.
            assertEquals(0, decor.getSystemUiVisibility());
        } finally {
            prefs.setBannerBottomClosed(false);
            RulesTest.setDefaults(AppTargetUtil.getFirebaseDefaultConfig());
        }
    }

    /** A loaded full-screen ad that fails to show lets its caller go on, is dropped and is not shown again. */
    @Test
    public void adsThatFailToShowAreDropped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] shows = new int[1];
        FullScreenContentCallback[] callback = new FullScreenContentCallback[1];
        set(InterstitialAdLoader.getInstance(), "mInterstitialAd", new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback c) {
                callback[0] = c;
            }

            @Override
            public void show(Activity a) {
                shows[0]++;
                callback[0].onAdFailedToShowFullScreenContent(new AdError(0, "failed"));
            }
        });
        int[] closed = new int[1];
        InterstitialAdLoader.getInstance().showAd(activity, () -> closed[0]++);
        InterstitialAdLoader.getInstance().showAd(activity, () -> closed[0]++);
        // Both calls ran the continuation, but show ran only once. After the first failure the ad
        // is gone, and the second call just continues.
        assertEquals(2, closed[0]);
        assertEquals(1, shows[0]);

        set(RewardedAdLoader.getInstance(), "mRewardedAd", new RewardedAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback c) {
                callback[0] = c;
            }

            @Override
            public void show(Activity a, OnUserEarnedRewardListener listener) {
                callback[0].onAdFailedToShowFullScreenContent(new AdError(0, "failed"));
            }
        });
        Boolean[] rewarded = new Boolean[1];
        RewardedAdLoader.getInstance().showRewardedAd(activity, earned -> rewarded[0] = earned);
        // A rewarded ad that fails to show reports false to the listener and leaves the loader
        // with no ad loaded.
        assertEquals(Boolean.FALSE, rewarded[0]);
        assertFalse(RewardedAdLoader.getInstance().adLoaded());
    }

    private static void set(Object owner, String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; setAccessible allows writing private fields.
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    @Test
    public void bannerSequenceSkipsFailedLoaders() throws Exception {
        // Without repeat: the failed first loader is skipped, and the sequence stays on the last one.
        TestBannerLoader[] l = loaders(false, true, false, false);
        Recorder view = new Recorder();
        BannerSwitcher.getInstance().bindMultiBannerView(view);
        assertSame(l[1].getBanner(), view.attached);
        assertTrue(view.rotating);
        BannerSwitcher.getInstance().requestBannerChange(view);
        assertSame(l[2].getBanner(), view.attached);
        BannerSwitcher.getInstance().requestBannerChange(view);
        assertSame(l[2].getBanner(), view.attached);
        // Only the active banner stays visible; the banners that are passed over are set to GONE.
        assertEquals(View.GONE, l[0].getBanner().getVisibility());
        assertEquals(View.GONE, l[1].getBanner().getVisibility());
        assertEquals(View.VISIBLE, l[2].getBanner().getVisibility());
        // A change request from a view that is not bound leaves the bound view's banner as it was.
        BannerSwitcher.getInstance().requestBannerChange(new Recorder());
        assertSame(l[2].getBanner(), view.attached);

        // With repeat: a failed middle loader is skipped and the sequence starts over; none left gives no banner.
        Screens.reset();
        // Repeat is on and l[1] has failed. Binding attaches l[0], a change skips l[1] to reach
        // l[2], and the next change wraps back to l[0]. Once l[0] and l[2] also fail, no working
        // loader is left and the banner is detached.
        l = loaders(true, false, true, false);
        BannerSwitcher.getInstance().bindMultiBannerView(view);
        assertSame(l[0].getBanner(), view.attached);
        BannerSwitcher.getInstance().requestBannerChange(view);
        assertSame(l[2].getBanner(), view.attached);
        BannerSwitcher.getInstance().requestBannerChange(view);
        assertSame(l[0].getBanner(), view.attached);
        l[0].setFailure();
        l[2].setFailure();
        BannerSwitcher.getInstance().requestBannerChange(view);
        assertNull(view.attached);
    }

    /** Configures the switcher as the remote config would, then adds one test loader per flag (true: failed). */
    private static TestBannerLoader[] loaders(boolean repeat, boolean... failed) {
        // The activity is built but not taken through its lifecycle; it only serves as a context
        // for the loaders.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BannerSwitcher.getInstance().initConfig(activity, new Config(repeat));
        // Runs any work queued by initConfig before the loaders are added.
        Screens.idle();
        TestBannerLoader[] loaders = new TestBannerLoader[failed.length];
        for (int i = 0; i < failed.length; i++) {
            loaders[i] = new TestBannerLoader(activity, android.R.color.black);
            if (failed[i]) loaders[i].setFailure();
            // Loaders are added under the keys "test0", "test1" and so on, in the order of the
            // flags.
            BannerSwitcher.getInstance().addBanner("test" + i, loaders[i]);
        }
        return loaders;
    }

    /**
     * Fixed switcher settings: the config reports itself fetched at once, there are no ad networks
     * and no padding, the sequence is kept across activities, and the delay is 5000 ms. Shuffling
     * is off so the order of the loaders stays predictable for the assertions, and repeat is
     * whatever the test passes in.
     */
    private static class Config implements BannerConfigLoader {
        private final boolean repeat;

        Config(boolean repeat) {
            this.repeat = repeat;
        }

        @Override
        public void configLoadedLd(ConfigLoadedCb cb) {
            // The callback is called synchronously with true, so the switcher sees a fetched
            // config right away.
            cb.onFetch(true);
        }

        @Override
        public List<String> getAdNetworks() {
            return Collections.emptyList();
        }

        @Override
        public int paddingTop() {
            return 0;
        }

        @Override
        public int paddingBottom() {
            return 0;
        }

        @Override
        public boolean resetSequenceOnActivityChange() {
            return false;
        }

        @Override
        public long delayMs() {
            return 5000;
        }

        @Override
        public boolean shuffleBanners() {
            return false;
        }

        @Override
        public boolean repeatBannerSequence() {
            return repeat;
        }
    }

    /**
     * Keeps the banner view last attached, which is null after a detach, and whether rotation was
     * started, so the tests can read what BannerSwitcher did.
     */
    private static class Recorder implements MultiBannerInterface {
        View attached;
        boolean rotating;

        @Override
        public void startBannerRotation() {
            rotating = true;
        }

        @Override
        public void setPadding(int top, int bottom) {
        }

        @Override
        public void attachBanner(View bannerView) {
            attached = bannerView;
        }

        @Override
        public void detachBanner() {
            attached = null;
        }
    }
}
