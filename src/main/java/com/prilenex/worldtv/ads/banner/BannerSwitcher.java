/*
 * Keeps one app-wide set of banner loaders keyed by network name and decides which loader's banner
 * the single bound view shows. initConfig waits for the config callback. Then, on the main thread,
 * it builds loaders for the listed networks, copies the sequence settings and posts true to
 * initializedLd. Views observe that value and call bindMultiBannerView, which attaches the banner
 * at currentPosition. A bound view's timer then calls requestBannerChange, which advances through
 * keys, skips loaders that failed to load and hides all the others.
 */
package com.prilenex.worldtv.ads.banner;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.prilenex.worldtv.ads.banner.loaders.AbsBannerLoader;
import com.prilenex.worldtv.ads.banner.loaders.AdMobBannerLoader;
import com.prilenex.worldtv.ads.banner.loaders.AmazonBannerLoader;
import com.prilenex.worldtv.ads.banner.loaders.AppLovinBanner;
import com.prilenex.worldtv.ads.banner.loaders.FacebookBannerLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerSwitcher {


    private static final String TAG = "BannerSwitcher";

    /**
     * Created lazily by getInstance; volatile so the double-checked locking there hands other
     * threads a fully constructed instance.
     */
    private static volatile BannerSwitcher sInstance;

    // this is the main data container.
    final Map<String, AbsBannerLoader> bannerLoaderMap = new HashMap<>();
    /**
     * Rotation order of network names; addBanner and removeBanner change this list and
     * bannerLoaderMap together, so each listed name maps to a loader.
     */
    final List<String> keys = new ArrayList<>();
    /**
     * Index into keys of the banner shown now; getBanner clamps or wraps it past the end, and
     * shuffleKeys or a bind with resetSequenceOnActivityChange set puts it back to 0.
     */
    int currentPosition = 0;
    /**
     * Only this view receives banners; requestBannerChange from any other view is ignored.
     */
    MultiBannerInterface currentMultiBannerView;
    final MutableLiveData<Boolean> initializedLd = new MutableLiveData<>();
    private boolean initialized = false;

    private boolean repeatSequence = false;
    private boolean resetSequenceOnActivityChange = false;
    /**
     * Default rotation delay until the config supplies one; delayMillis() never returns less than
     * 5 000 ms.
     */
    private long delayMillis = 60_000;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    /**
     * Set on the first initConfig call and not cleared in this class, so later calls only log a
     * warning and return.
     */
    private boolean initializing = false;
    /**
     * Kept so loaders added later by addBanner get the same listener as those already present when
     * it was set.
     */
    private AbsBannerLoader.OnBannerClickListener onBannerClickListener;

    private BannerSwitcher() {
    }

    public void setOnBannerClickListener(AbsBannerLoader.OnBannerClickListener l) {
        onBannerClickListener = l;
        // Loaders already registered got the previous listener in addBanner, so they are updated
        // here too.
        for (AbsBannerLoader bannerLoader : bannerLoaderMap.values()) {
            bannerLoader.setOnBannerClickListener(l);
        }
    }

    /**
     * Banners are added when the config is loaded
     */
    public void initConfig(final Activity activity, final BannerConfigLoader bannerConfigLoader) {
        if (initializing)
        {
            Log.w(TAG, "initConfig: already initializing");
            return;
        }
        initializing = true;

        // The callback goes on whatever successful is, so even a failed fetch builds banners from
        // what getAdNetworks then returns.
        bannerConfigLoader.configLoadedLd(new BannerConfigLoader.ConfigLoadedCb() {
            @Override
            public void onFetch(boolean successful) {
                Log.d(TAG, "onFetch: success: " + successful);

                List<String> banners = bannerConfigLoader.getAdNetworks();

                // The loaders are built, the settings copied and initializedLd set on the
                // activity's main thread, and each loader gets the activity.
                ContextCompat.getMainExecutor(activity).execute(new Runnable() {
                    @Override
                    public void run() {

                        for (String network : banners) {
                            switch (network) {
                                case "admob":
                                    addBanner(network, new AdMobBannerLoader(activity));
                                    break;
                                case "facebook":
                                    addBanner(network, new FacebookBannerLoader(activity));
                                    break;
                                case "applovin":
                                    addBanner(network, new AppLovinBanner(activity));
                                    break;
                                case "amazon":
                                    addBanner(network, new AmazonBannerLoader(activity));
                                    break;
                                // These three names are accepted without creating a loader and
                                // without the unknown-network warning.
                                case "red":
                                    break;
                                case "yellow":
                                    break;
                                case "green":
                                    break;
                                default:
                                    Log.w(TAG, "run: load banners: network: " + network + " unknown");
                                    break;

                            }
                        }

                        // Shuffling runs after all banners are added and resets currentPosition to
                        // 0, so the first bound view starts at the head of the shuffled order.
                        if (bannerConfigLoader.shuffleBanners()) {
                            shuffleKeys();
                        }

                        repeatSequence = bannerConfigLoader.repeatBannerSequence();
                        resetSequenceOnActivityChange = bannerConfigLoader.resetSequenceOnActivityChange();
                        delayMillis = bannerConfigLoader.delayMs();
                        paddingTop = bannerConfigLoader.paddingTop();
                        paddingBottom = bannerConfigLoader.paddingBottom();
                        // Observers such as MultiBanner.onStart bind their view once this value
                        // arrives.
                        initializedLd.postValue(true);
                        initialized = true;


                    }
                });
            }
        });
    }

    public LiveData<Boolean> getInitializedLd() {
        return initializedLd;
    }

    public long delayMillis() {
        // Floors the configured delay at 5 000 ms: a config of 2 000 gives 5 000, while the
        // default 60 000 stays 60 000.
        return Math.max(delayMillis, 5_000);
    }

    public static BannerSwitcher getInstance() {
        if (sInstance == null) {
            synchronized (BannerSwitcher.class) {
                if (sInstance == null) {
                    sInstance = new BannerSwitcher();
                }
            }
        }
        return sInstance;
    }

    public void addBanner(String name, AbsBannerLoader bannerLoader) {
        // Removing first keeps each name once in keys and moves a re-added name to the end; put
        // then replaces any earlier loader under that name.
        keys.remove(name);
        keys.add(name);
        bannerLoader.setOnBannerClickListener(onBannerClickListener);
        bannerLoaderMap.put(name, bannerLoader);
    }

    public void removeBanner(String name) {
        keys.remove(name);
        bannerLoaderMap.remove(name);
    }

    private void shuffleKeys() {
        // The old index referred to the old order, so the sequence restarts at the first shuffled
        // key.
        currentPosition = 0;
        Collections.shuffle(keys);
    }

    /**
     * Sets the current MultiBannerView. The banner of the previous view is detached,
     * then setPadding and attachBanner are called on the new view.
     */
    public void bindMultiBannerView(MultiBannerInterface multiBannerView) {
        // Only one view shows a banner at a time, so the previous view's banner is removed before
        // the new view takes over.
        if (currentMultiBannerView != null) {
            currentMultiBannerView.detachBanner();
        }
        currentMultiBannerView = multiBannerView;
        // the multibannerview with the current activity seeds the sequence.
        if (resetSequenceOnActivityChange) {
            currentPosition = 0;
        }
        multiBannerView.setPadding(paddingTop, paddingBottom);
        // Attaches the banner at the current position without advancing, so a new view continues
        // where the previous one left off unless the reset above ran.
        currentMultiBannerView.attachBanner(getBanner());
        // Rotation only matters with more than one loader; with one or none, the view keeps its
        // banner or stays empty.
        if (bannerLoaderMap.size() > 1) {
            currentMultiBannerView.startBannerRotation();
        }
    }

    /**
     * Request a new banner.
     * Only the current MultiBannerView gets the next banner attached.
     */
    public void requestBannerChange(final MultiBannerInterface multiBannerView) {
        // A view that is no longer current, such as one whose timer still runs after another view
        // was bound, gets nothing.
        if (multiBannerView != currentMultiBannerView) {
            Log.w(TAG, "requestBannerChange: not current banner");
            return;
        }
        if (currentMultiBannerView != null) {
            currentMultiBannerView.attachBanner(getBanner(true));
        }
    }

    /**
     * Returns the banner at the current position without advancing.
     */
    @Nullable
    private View getBanner() {
        return getBanner(false);
    }

    /**
     * Makes at most one attempt per loader, advancing first when next is set, and returns the view
     * of the first loader that has not failed, or null. Past the end, the position stays on the
     * last entry if the sequence doesn't repeat and the last loader hasn't failed; otherwise it
     * wraps to 0. With keys [admob, facebook, amazon], position 2 and next, the position becomes
     * 3. Without repeat it goes back to 2 and amazon is shown again; with repeat it wraps to 0 and
     * admob is shown.
     */
    @Nullable
    private View getBanner(boolean next) {
        if (bannerLoaderMap.size() > 0) {
            int j = 0;
            while (j < bannerLoaderMap.size()) {
                if (next) {
                    currentPosition++;
                }
                if (currentPosition >= bannerLoaderMap.size()) {
                    // Reads the last name in keys by the map's size, so keys and the map must hold
                    // the same number of entries.
                    if (!repeatSequence && !bannerLoaderMap.get(keys.get(bannerLoaderMap.size()-1)).failedToLoad()) {
                        currentPosition = bannerLoaderMap.size() - 1;
                    } else {
                        currentPosition = 0;
                    }
                }
                AbsBannerLoader absBannerLoader = bannerLoaderMap.get(keys.get(currentPosition));
                if (absBannerLoader == null) {
                    // should never happen
                    Log.w(TAG, "getBanner: banner loader == null !?");
                    return null;
                }
                // A failed loader uses up one attempt and forces the next pass to advance even
                // when next was false; if every tried loader failed, the loop ends and null is
                // returned.
                if (absBannerLoader.failedToLoad()) {
                    j++;
                    next = true;
                    continue;
                }
                // Makes only the chosen loader visible before its view is returned.
                hideBanners(currentPosition);
                return absBannerLoader.getBanner();
            }
        }
        return null;
    }

    /**
     * Marks a loader visible only if its index in keys equals position, and calls setVisibility
     * only when that state actually changes.
     */
    private void hideBanners(int position) {
        for (int i = 0; i < keys.size(); i++) {
            AbsBannerLoader bannerLoader = bannerLoaderMap.get(keys.get(i));
            if (bannerLoader != null) {
                boolean visible = i == position;
                if (bannerLoader.isVisible() != visible) {
                    bannerLoader.setVisibility(visible);
                }
            }
        }
    }
}
