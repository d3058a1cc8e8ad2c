/*
 * Turns the single AppTarget constant into per-variant values: package ID, ad unit IDs, colour
 * resource, premium name and country. Every getter switches on getAppTarget(), which always
 * returns TARGET_APP_MODE, so changing that constant changes all results together. A variant with
 * no case gets the getter's fallback, which is null, "", a test unit, a default colour or a
 * generic name, depending on the getter. packageIdOk and admobMetadataOk check the running app's
 * package name and manifest metadata against these values.
 */
package com.prilenex.worldtv.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.prilenex.worldtv.R;

import java.util.HashMap;
import java.util.Map;

public class AppTargetUtil {
    public static final String TAG = "AppTargetUtil";
    /**
     * UNKNOWN has no case in any switch, so selecting it gives every getter's fallback.
     */
    private static final AppTarget TARGET_APP_MODE = AppTarget.WORLD_TV_2;

    public enum AppTarget {
        WORLD_TV_2,
        YM_GLOBAL_TV,
        TM_LIVE_TV,
        TV_COUNTRY_US,
        UNKNOWN
    }

    /**
     * FirebaseRemoteConfigUtil installs these as Remote Config defaults; keys missing here read as
     * false, 0 or "" until a fetched value is active, e.g. banner_delay_secs reads 3, giving
     * delayMs 3000.
     */
    public static Map<String, Object> getFirebaseDefaultConfig() {
        Map<String, Object> firebaseDefaultMap = new HashMap<>();

        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_BANNER_KEY, true);
        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_FULLSCREEN_ON, false);

        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_BANNER_DELAY_SECS, 3);
        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_SHUFFLE_BANNERS, false);
        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_RESET_BANNERS_SEQUENCE, false);
        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_REPEAT_BANNERS_SEQUENCE, false);
        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_BANNER_PADDING_TOP, 10);
        firebaseDefaultMap.put(FirebaseRemoteConfigUtil.CONFIG_BANNER_PADDING_BOTTOM, 10);

        return firebaseDefaultMap;
    }

    public static AppTarget getAppTarget() {
        return TARGET_APP_MODE;
    }

    /**
     * UNKNOWN logs and returns null, which makes packageIdOk false and makes getAdNetworks look up
     * "banner_networks_null".
     */
    public static String getPackageID() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "com.prilenex.worldtv";
            case TV_COUNTRY_US:
                return "com.prilenex.usa";
            case TM_LIVE_TV:
                return "com.live.tv.app";
            case YM_GLOBAL_TV:
                return "com.video.mini.globaltv";
        }
        Log.e(TAG, "getPackageID: unknown");
        return null;
    }


    /**
     * Only two variants have an app ID; the others get "", which admobMetadataOk then compares
     * against the manifest value.
     */
    public static String getAdMobAppId() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "ADMOB_APP_ID_WORLD_TV_2";
            case TV_COUNTRY_US:
                return "ADMOB_APP_ID_TV_COUNTRY_US";
        }
        Log.e(TAG, "getAdMobAppId: unknown");
        return "";
    }

    /**
     * UNKNOWN returns null.
     */
    public static String getAdmobBannerId() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "ADMOB_BANNER_ID_WORLD_TV_2";
            case TV_COUNTRY_US:
                return "ADMOB_BANNER_ID_TV_COUNTRY_US";
            case TM_LIVE_TV:
                return "ADMOB_BANNER_ID_TM_LIVE_TV";
            case YM_GLOBAL_TV:
                return "ADMOB_BANNER_ID_YM_GLOBAL_TV";
        }
        return null;
    }

    /**
     * Only WORLD_TV_2 and TV_COUNTRY_US have an ID; every other variant gets null.
     */
    public static String getAppLovinBannerId() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "APPLOVIN_BANNER_ID_WORLD_TV_2";
            case TV_COUNTRY_US:
                return "APPLOVIN_BANNER_ID_TV_COUNTRY_US";
        }
        return null;
    }

    /**
     * Every branch and the fallback return null.
     */
    public static String getFacebookBannerPlacementId() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return null;
            case TV_COUNTRY_US:
                return null;
        }
        return null;
    }

    /**
     * Only UNKNOWN reaches the log and the test unit.
     */
    public static String getInterstitialAdmobID() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "ADMOB_INTERSTITIAL_ID_WORLD_TV_2";
            case TV_COUNTRY_US:
                return "ADMOB_INTERSTITIAL_ID_TV_COUNTRY_US";
            case TM_LIVE_TV:
                return "ADMOB_INTERSTITIAL_ID_TM_LIVE_TV";
            case YM_GLOBAL_TV:
                return "ADMOB_INTERSTITIAL_ID_YM_GLOBAL_TV";
        }
        Log.e(TAG, "getInterstitialAppID: unknown");
        return "ca-app-pub-3940256099942544/1033173712"; // test
    }

    /**
     * TM_LIVE_TV, YM_GLOBAL_TV and UNKNOWN have no case here, so they log and get the test unit.
     */
    public static String getAppStartAdmobID() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "ADMOB_APP_START_ID_WORLD_TV_2";
            case TV_COUNTRY_US:
                return "ADMOB_APP_START_ID_TV_COUNTRY_US";
        }
        Log.e(TAG, "getInterstitialAppID: unknown");
        return "ca-app-pub-3940256099942544/3419835294"; // test
    }


    public static String getRewardedAdId() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "ADMOB_REWARDED_ID_WORLD_TV_2";
            case TV_COUNTRY_US:
                return "ADMOB_REWARDED_ID_TV_COUNTRY_US";
            case TM_LIVE_TV:
                return "ADMOB_REWARDED_ID_TM_LIVE_TV";
            case YM_GLOBAL_TV:
                return "ADMOB_REWARDED_ID_YM_GLOBAL_TV";
        }
        return null;
    }

    /**
     * Only TV_COUNTRY_US has a fixed country; every other variant gets null.
     */
    public static String getCountryCode() {
        switch (getAppTarget()) {
            case TV_COUNTRY_US:
                return "US";
        }
        return null;
    }

    /**
     * String.equals with a null argument returns false, so UNKNOWN never passes this check.
     */
    public static boolean packageIdOk(Context context) {
        return context.getPackageName().equals(getPackageID());
    }

    /**
     * Compares the manifest's AdMob application ID meta-data with getAdMobAppId; a missing
     * meta-data bundle or key throws NullPointerException, which is caught and gives false.
     */
    public static boolean admobMetadataOk(Context context) {

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String metaDataAdMobAppId = ai.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
            return metaDataAdMobAppId.equals(AppTargetUtil.getAdMobAppId());
        } catch (Exception e) {
            Log.e(TAG, "admobMetadataOk: ", e);
            return false;
        }
    }

    /**
     * Returns a colour resource ID, not a colour value; TM_LIVE_TV, WORLD_TV_2 and UNKNOWN share
     * colorPrimary.
     */
    public static int getPrimaryResColor() {
        switch (getAppTarget()) {
            case TV_COUNTRY_US:
                return R.color.country_us_primary;
            case YM_GLOBAL_TV:
                return R.color.ym_global_tv_primary;
            case WORLD_TV_2:
            case TM_LIVE_TV:
            default:
                return R.color.colorPrimary;
        }
    }

    /**
     * Only UNKNOWN gets the generic "Premium".
     */
    public static String getPremiumVersionName() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
                return "World TV Premium";
            case TV_COUNTRY_US:
                return "USA TV Premium";
            case TM_LIVE_TV:
                return "TM Live TV Premium";
            case YM_GLOBAL_TV:
                return "YM Global TV Premium";
        }
        return "Premium";
    }


    /**
     * TV_COUNTRY_US and UNKNOWN return false.
     */
    public static boolean isWorldTvVariant() {
        switch (getAppTarget()) {
            case WORLD_TV_2:
            case YM_GLOBAL_TV:
            case TM_LIVE_TV:
                return true;
        }
        return false;
    }
}
