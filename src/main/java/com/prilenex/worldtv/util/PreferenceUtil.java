/*
 * Stores app settings and flags in the default SharedPreferences through one process-wide
 * instance, which callers obtain with getInstance. Most getters read a key with a fixed default.
 * Setters write through an editor and call apply, so the in-memory value changes at once while the
 * disk write happens later. Sets of integer ids are stored as string sets and converted in both
 * directions. A random number and a banner-closed flag live only in static fields and reset when
 * the process restarts, while pro status combines a stored paid flag with a stored expiry time
 * compared against the clock.
 */
package com.prilenex.worldtv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class PreferenceUtil {
    private static final String TAG = PreferenceUtil.class.getSimpleName();

    private static final String APP_RATED = "app_rated";
    private static final String STREAM_PLAYED = "stream_successfully_played";
    private static final String COUNTRY_CODE = "country_code";
    private static final String CUSTOM_STREAM_URL = "custom_stream_url";
    private static final String TESTER_MODE = "tester_mode";
    private static final String AGE_CHECK_OK = "age_check_ok";
    private static final String USER_ID = "user_id";
    private static final String APP_MANAGEMENT_TOKEN = "app_management_token";
    private static final String CHANNELS_SCRAPED = "channels_scraped";
    private static final String ADD_CHANNELS_TUTORIAL_CLICKED = "add_channels_tutorial_clicked";
    private static final String GOOGLE_RESULT_TUTORIAL_CLICKED = "google_result_tutorial_clicked";
    private static final String DEBUG_USE_DEV_API = "use_dev_api";
    private static final String DEBUG_SHOW_ADS = "debug_show_ads";
    private static final String FAVORITE_CHANNELS_IDS = "favorite_channels_ids";
    private static final String PRO_VERSION = "pro_version";
    private static final String IS_TEMPORARILY_PRO_UNTIL = "is_temporarily_pro_until";
    private static final String LAST_REWARDED_AD_OFFER_AT = "last_rewarded_ad_offer_at";
    private static final String FAVORITE_STATIONS_IDS = "favorite_stations_ids";
    /**
     * The value -1 means no number has been drawn yet. Once set, the number stays for the life of
     * the process and is never written to preferences.
     */
    private static int RANDOM_0_TO_100_NUMBER = -1;
    /**
     * Held in memory only, so it is false again after every process restart.
     */
    private static boolean BANNER_BOTTOM_CLOSED = false;
    private static final String PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";
    private static final String LAST_INTERSTITIAL_AT = "last_interstitial_at";
    private static final String IS_BOT="is_bot";

    private final SharedPreferences mPreferences;
    /**
     * Created once in the constructor and reused by every setter except setPrivacyPolicyAccepted.
     * Each put is followed by apply, which commits it.
     */
    private final SharedPreferences.Editor editor;

    private PreferenceUtil(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = mPreferences.edit();
    }

    /**
     * The volatile field lets the double-checked lock in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile PreferenceUtil sInstance = null;
    public static PreferenceUtil getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (PreferenceUtil.class) {
                if (sInstance == null) {
                    // Uses the application context so the singleton does not hold on to a caller's
                    // activity. The context passed on later calls is ignored.
                    sInstance = new PreferenceUtil(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public boolean isAppRated() {
        return mPreferences.getBoolean(APP_RATED, false);
    }

    public final void appRated(boolean value) {
        editor.putBoolean(APP_RATED, value);
        editor.apply();
    }

    public final void setStreamSuccessfullyPlayed(boolean value) {
        editor.putBoolean(STREAM_PLAYED, value);
        editor.apply();
    }

    public boolean streamSuccessfullyPlayed() {
        return mPreferences.getBoolean(STREAM_PLAYED, false);
    }

    public String getCountryCode() {
        // Returns an empty string, not null, when no country has been stored.
        return mPreferences.getString(COUNTRY_CODE, "");
    }

    public void setCountryCode(final String countryCode) {
        editor.putString(COUNTRY_CODE, countryCode);
        editor.apply();
    }

    public String getCustomStreamUrl() {
        // Returns null when no custom url has been saved.
        return mPreferences.getString(CUSTOM_STREAM_URL, null);
    }

    public void setCustomStreamUrl(String url) {
        editor.putString(CUSTOM_STREAM_URL, url);
        editor.apply();
    }

    public boolean ageCheckOk() {
        return mPreferences.getBoolean(AGE_CHECK_OK, false);
    }

    public void setAgeCheckOk(boolean value) {
        editor.putBoolean(AGE_CHECK_OK, value);
        editor.apply();
    }

    public boolean channelsScraped() {
        return mPreferences.getBoolean(CHANNELS_SCRAPED, false);
    }

    public void setChannelsScraped(boolean value) {
        editor.putBoolean(CHANNELS_SCRAPED, value);
        editor.apply();
    }

    public boolean channelsTutorialClicked() {
        return mPreferences.getBoolean(ADD_CHANNELS_TUTORIAL_CLICKED, false);
    }

    public void setChannelsTutorialClicked(boolean value) {
        editor.putBoolean(ADD_CHANNELS_TUTORIAL_CLICKED, value);
        editor.apply();
    }

    public boolean googleResultsTutorialClicked() {
        return mPreferences.getBoolean(GOOGLE_RESULT_TUTORIAL_CLICKED, false);
    }

    public void setGoogleResultsTutorialClicked(boolean value) {
        editor.putBoolean(GOOGLE_RESULT_TUTORIAL_CLICKED, value);
        editor.apply();
    }

    // The stored flag is read but tester mode is always reported as off.
    public boolean testerMode() {
        mPreferences.getBoolean(TESTER_MODE, false);
        return false;
    }

    public void setTesterMode(boolean value) {
        editor.putBoolean(TESTER_MODE, value);
        editor.apply();
    }

    public boolean isBot() {
        return mPreferences.getBoolean(IS_BOT, false);
    }

    public void setIsBot(boolean value) {
        editor.putBoolean(IS_BOT, value);
        editor.apply();
    }

    /**
     * Creates a random UUID on the first call and stores it. Because apply updates the in-memory
     * map immediately, later calls in the same process read back the same id.
     */
    public String getUserID() {
        String value = mPreferences.getString(USER_ID, null);

        if (value != null) {
            return value;
        }

        String uuid = UUID.randomUUID().toString();

        editor.putString(USER_ID, uuid);
        editor.apply();

        return uuid;

    }

    public String getAppManagementToken() {
        String appManagementToken = mPreferences.getString(APP_MANAGEMENT_TOKEN, null);
        // When no token is stored, callers get the four-character text "null" instead of a null
        // reference.
        return appManagementToken == null ? "null" : appManagementToken;
    }

    public void setAppManagementToken(String token) {
        editor.putString(APP_MANAGEMENT_TOKEN, token);
        editor.apply();
    }

    public boolean getUseDevAPI() {
        return mPreferences.getBoolean(DEBUG_USE_DEV_API, false);
    }

    /**
     * Flips the stored flag and returns the new value read back; for example, a stored false
     * becomes true and true is returned. The read sees the change because apply updates memory at
     * once.
     */
    public boolean toggleUseDevAPI() {
        editor.putBoolean(DEBUG_USE_DEV_API, !getUseDevAPI());
        editor.apply();

        return getUseDevAPI();
    }

    public boolean getShowAdsDebug() {
        // Defaults to true, unlike the other flags, so this debug switch starts on until it is
        // toggled.
        return mPreferences.getBoolean(DEBUG_SHOW_ADS, true);
    }

    public boolean toggleShowAdsDebug() {
        editor.putBoolean(DEBUG_SHOW_ADS, !getShowAdsDebug());
        editor.apply();

        return getShowAdsDebug();
    }

    /**
     * Defaults to an empty set. Stored entries that Integer.valueOf cannot parse are dropped
     * without notice, so the result can be smaller than the stored set.
     */
    public Set<Integer> getFavoriteChannels() {
        Set<String> set = mPreferences.getStringSet(FAVORITE_CHANNELS_IDS, new HashSet<>());
        Set<Integer> ids = new HashSet<>();

        for (String id : set) {
            try {
                ids.add(Integer.valueOf(id));
            } catch (Exception e) {
            }
        }

        return ids;
    }

    /**
     * Replaces the whole stored set, so passing an empty set clears every favorite.
     */
    public void setFavoriteChannels(Set<Integer> ids) {
        Set<String> strings = new HashSet<>();

        for (Integer id : ids) {
            strings.add(id.toString());
        }

        editor.putStringSet(FAVORITE_CHANNELS_IDS, strings);
        editor.apply();
    }

    /**
     * Delegates with false, so it returns true when the paid flag is stored or when a temporary
     * period has not yet expired.
     */
    public boolean isProVersion() {
        return isProVersion(false);
    }

    public boolean isProVersion(boolean includeTemporaryLicense) {
        return mPreferences.getBoolean(PRO_VERSION, false) || (!includeTemporaryLicense && isTemporarilyPro());
    }

    public void setProVersionPaid(boolean value) {
        editor.putBoolean(PRO_VERSION, value);
        editor.apply();
    }

    /**
     * The value is an absolute epoch time in milliseconds; isTemporarilyPro compares it with the
     * current clock.
     */
    public void setIsTemporarilyPro(long value) {
        editor.putLong(IS_TEMPORARILY_PRO_UNTIL, value);
        editor.apply();
    }

    public boolean isTemporarilyPro() {
        long now = System.currentTimeMillis();
        // The default of 0 lies in the past, so an absent key means not temporarily pro. A stored
        // value equal to now also counts as expired, because the comparison is strict.
        return mPreferences.getLong(IS_TEMPORARILY_PRO_UNTIL, 0) > now;
    }

    public void setLastRewardedAdOfferAt(long value) {
        editor.putLong(LAST_REWARDED_AD_OFFER_AT, value);
        editor.apply();
    }

    public long getLastRewardedAdOfferAt() {
        return mPreferences.getLong(LAST_REWARDED_AD_OFFER_AT, 0);
    }


    /**
     * All three conditions must hold: this build target has a banner id, the user is not pro
     * (temporary periods included), and remote config has banners switched on.
     */
    public boolean canShowBanner() {
        return AppTargetUtil.getAdmobBannerId() != null &&
                !isProVersion() &&
                FirebaseRemoteConfigUtil.getInstance().bannerOn();
    }

    /**
     * Uses the same string-to-integer conversion as getFavoriteChannels, under its own key.
     * Entries that cannot be parsed are skipped.
     */
    public Set<Integer> getFavoriteStations() {
        Set<String> set = mPreferences.getStringSet(FAVORITE_STATIONS_IDS, new HashSet<>());
        Set<Integer> ids = new HashSet<>();

        for (String id : set) {
            try {
                ids.add(Integer.valueOf(id));
            } catch (Exception e) {
            }
        }

        return ids;
    }

    public void setFavoriteStations(Set<Integer> ids) {
        Set<String> strings = new HashSet<>();

        for (Integer id : ids) {
            strings.add(id.toString());
        }

        editor.putStringSet(FAVORITE_STATIONS_IDS, strings);
        editor.apply();
    }

    public int getRandom0To100Number() {
        if (RANDOM_0_TO_100_NUMBER == -1) {
            // nextInt(100) yields 0 to 99. So in Util.bannerFullscreenOn a probability of 100 is
            // always met and a probability of 0 never is.
            RANDOM_0_TO_100_NUMBER = new Random().nextInt(100);
        }

        return RANDOM_0_TO_100_NUMBER;
    }

    public final boolean bannerBottomClosed() {
        return BANNER_BOTTOM_CLOSED;
    }

    public final void setBannerBottomClosed(boolean value) {
        BANNER_BOTTOM_CLOSED = value;
    }

    public final boolean privacyPolicyAccepted() {
        return mPreferences.getBoolean(PRIVACY_POLICY_ACCEPTED, false);
    }

    public void setPrivacyPolicyAccepted(boolean value) {
        // Uses a fresh editor instead of the shared field. The effect is the same single boolean
        // write.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PRIVACY_POLICY_ACCEPTED, value);
        editor.apply();
    }

    public long getLastInterstitialAt() {
        // Returns 0 when no interstitial has been recorded. Util.canShowInterstitial then measures
        // the elapsed time as the whole clock value.
        return mPreferences.getLong(LAST_INTERSTITIAL_AT, 0);
    }

    public void setLastInterstitialAt(long value) {
        editor.putLong(LAST_INTERSTITIAL_AT, value);
        editor.apply();
    }
}
