/*
 * Wraps Firebase Remote Config in a lazily created singleton whose constructor installs
 * AppTargetUtil's defaults, sets a one-hour minimum fetch interval and starts fetchAndActivate.
 * When the fetch finishes, the outcome goes to the configLoaded LiveData and to at most one
 * pending BannerConfigLoader callback. Each getter reads the active value on every call, so it
 * returns the defaults until activation succeeds. As a BannerConfigLoader, it gives banner code
 * its padding, delay, ordering flags and network list.
 */
package com.prilenex.worldtv.util;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.prilenex.worldtv.ads.banner.BannerConfigLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseRemoteConfigUtil  implements BannerConfigLoader {

    private static final String TAG = "FirebaseRConfigUtil";
    /**
     * Created on the first getInstance call and kept afterwards; that first call also starts the
     * single fetch.
     */
    private static FirebaseRemoteConfigUtil mInstance;
    private final FirebaseRemoteConfig mFirebaseRemoteConfig;
    private final MutableLiveData<Boolean> configLoadedLd = new MutableLiveData<>();
    /**
     * Set when the fetch finishes, whether it succeeded or not; fetchSuccess keeps the outcome for
     * callbacks registered later.
     */
    private boolean configFetched = false;
    private boolean fetchSuccess = false;

    public static final String CONFIG_INTERSTITIALS_ON = "interstitials";
    public static final String CONFIG_APP_START_AD_ON = "app_start_ad";
    public static final String CONFIG_BANNER_KEY = "multibanner";
    public static final String CONFIG_FULLSCREEN_ON = "fullscreen_multibanner";
    public static final String CONFIG_FULLSCREEN_PROBABILITY = "fullscreen_probability";
    public static final String CONFIG_REWARDED_AD_ON = "rewarded_ad_on";
    public static final String CONFIG_BANNER_NETWORKS = "banner_networks";
    public static final String CONFIG_BANNER_DELAY_SECS = "banner_delay_secs";
    public static final String CONFIG_SHUFFLE_BANNERS = "shuffle_banners";
    public static final String CONFIG_RESET_BANNERS_SEQUENCE = "reset_banners_sequence_on_activity_change";
    public static final String CONFIG_REPEAT_BANNERS_SEQUENCE = "repeat_banners_sequence";
    public static final String CONFIG_BANNER_PADDING_TOP = "banner_padding_top";
    public static final String CONFIG_BANNER_PADDING_BOTTOM = "banner_padding_bottom";
    public static final String CONFIG_BANNER_IN_PLAYER = "banner_in_player";
    public static final String CONFIG_SUBSCRIBE_FOR_P_CATEGORY = "subscribe_for_p_category";
    public static final String CONFIG_INTERSTITIALS_INITIAL_CONTENT_ON = "interstitials_initial_content";
    public static final String CONFIG_INTERSTITIALS_INITIAL_CONTENT_DELAY_SECS = "interstitials_min_delay_secs";
    public static final String CONFIG_ASK_ENABLE_FULLSCREEN_DIALOG_RA = "ask_enable_fullscreen_with_rewarded_ad";
    public static final String CONFIG_ONETIME_PURCHASE_ON = "one_time_purchase_on";
    public static final String CONFIG_SUBSCRIPTION_YEARLY_ON = "subscription_yearly_on";


    public static FirebaseRemoteConfigUtil getInstance() {
        if (mInstance != null) return mInstance;
        return mInstance = new FirebaseRemoteConfigUtil();
    }


    private FirebaseRemoteConfigUtil() {

        Map<String, Object> config = AppTargetUtil.getFirebaseDefaultConfig();

        // initialize
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The defaults and settings calls are asynchronous and are not awaited before fetchParams
        // runs.
        mFirebaseRemoteConfig.setDefaultsAsync(config);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);


        fetchParams();
    }

    /**
     * Called only from the constructor, so there is one fetch per process and none is retried
     * after a failure.
     */
    private void fetchParams() {
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        Log.e(TAG, "onComplete: ");
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Config params updated: " + task.getResult());

                        } else {
                            Log.e(TAG, "onComplete: Fetch failed: " , task.getException());
                        }
                        // postValue delivers the result to observers on the main thread, whatever
                        // thread runs this listener.
                        configLoadedLd.postValue(task.isSuccessful());
                        // The flags are set before the stored callback runs, so a callback
                        // registered after this point is answered at once by configLoadedLd(cb).
                        configFetched = true;
                        fetchSuccess = task.isSuccessful();
                        // The stored callback is invoked here once and then dropped.
                        if (mConfigLoadedCb != null) {
                            mConfigLoadedCb.onFetch(fetchSuccess);
                            mConfigLoadedCb = null;
                        }
                    }



                });
    }

    public boolean interstitialsOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_INTERSTITIALS_ON);
    }

    public boolean appStartAdOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_APP_START_AD_ON);
    }

    public boolean bannerOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_BANNER_KEY);
    }

    public boolean rewardedAdOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_REWARDED_AD_ON);
    }

    public boolean fullscreenOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_FULLSCREEN_ON);
    }

    public boolean openAskEnableFullscreenInPlayer() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_ASK_ENABLE_FULLSCREEN_DIALOG_RA);
    }

    public LiveData<Boolean> configLoaded() {
        return configLoadedLd;
    }

    /**
     * Holds one pending callback; a second registration before the fetch finishes replaces the
     * first, which is then never called.
     */
    BannerConfigLoader.ConfigLoadedCb mConfigLoadedCb;

    @Override
    public void configLoadedLd(BannerConfigLoader.ConfigLoadedCb cb) {
        if (configFetched) {
            cb.onFetch(fetchSuccess);
        } else {
            this.mConfigLoadedCb = cb;
        }
    }

    public int getFullscreenProbability() {
        // This key has no default, so it reads 0 until a fetched value is active.
        return (int) mFirebaseRemoteConfig.getLong(CONFIG_FULLSCREEN_PROBABILITY);

    }

    @Override
    public int paddingTop() {
        // Reads 10 from the defaults until a fetched value replaces it.
        return (int) mFirebaseRemoteConfig.getLong(CONFIG_BANNER_PADDING_TOP);
    }

    @Override
    public int paddingBottom() {
        return (int) mFirebaseRemoteConfig.getLong(CONFIG_BANNER_PADDING_BOTTOM);
    }

    @Override
    public long delayMs() {
        // Converts seconds to milliseconds, e.g. 3 gives 3000.
        return mFirebaseRemoteConfig.getLong(CONFIG_BANNER_DELAY_SECS) * 1000;
    }

    @Override
    public boolean shuffleBanners() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_SHUFFLE_BANNERS);
    }

    @Override
    public boolean resetSequenceOnActivityChange() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_RESET_BANNERS_SEQUENCE);
    }

    @Override
    public boolean repeatBannerSequence() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_REPEAT_BANNERS_SEQUENCE);
    }


    public boolean bannerInPlayerOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_BANNER_IN_PLAYER);
    }

    public boolean subscribeForPCategory() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_SUBSCRIBE_FOR_P_CATEGORY);
    }

    public boolean interstitialsInitialContentOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_INTERSTITIALS_INITIAL_CONTENT_ON);
    }

    public long interstitialsInitialContentDelaySecs() {
        // Returns seconds, unlike delayMs, which returns milliseconds.
        return mFirebaseRemoteConfig.getLong(CONFIG_INTERSTITIALS_INITIAL_CONTENT_DELAY_SECS);
    }

    public boolean oneTimePurchaseOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_ONETIME_PURCHASE_ON);
    }

    public boolean subscriptionYearlyOn() {
        return mFirebaseRemoteConfig.getBoolean(CONFIG_SUBSCRIPTION_YEARLY_ON);
    }

    /**
     * Reads "banner_networks_<package>" first, e.g. banner_networks_com.prilenex.worldtv for
     * WORLD_TV_2. It falls back to the plain key when that value is empty. The value must be a
     * JSON array of strings. Any parse or element error is recorded to Crashlytics and yields an
     * empty list.
     */
    @Override
    public List<String> getAdNetworks() {
        try {
            // banner_networks_com.video.mini.globaltv
            String keyPackageID = CONFIG_BANNER_NETWORKS + "_" + AppTargetUtil.getPackageID();
            String jsonStrPackageID = mFirebaseRemoteConfig.getString(keyPackageID);

            String jsonStr = "";

            if (jsonStrPackageID == null || jsonStrPackageID.equals("")  ) {
                // fallback to default
                jsonStr = mFirebaseRemoteConfig.getString(CONFIG_BANNER_NETWORKS);
            } else {
                jsonStr = jsonStrPackageID;
            }

            // Gson returns null for "", which is what both reads return for unset keys, so that
            // case gives the empty list on the next line.
            List<String> networks = new Gson().fromJson(jsonStr, ArrayList.class);
            if (networks == null) return new ArrayList<>();
            // Each element is cast to String here, so a number in the array, which Gson reads as
            // Double, throws ClassCastException and reaches the catch below.
            for (String s: networks) {
                Log.d(TAG, "getAdNetwork: "+s);
            }
            return networks;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new ArrayList<>();
        }
    }
}
