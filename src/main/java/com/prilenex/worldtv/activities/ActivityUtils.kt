/*
 * Navigation helpers shared by the activities. getCountryCode resolves a country from the IP
 * service and falls back to the device locale. Several methods open TabsActivity or the player and
 * finish the caller. goToMainActivity restarts MainActivity in a cleared task. Before a channel
 * plays, its stream is checked and an interstitial may be shown first. lastGroups is set by
 * goToPlaylistsActivity so that restorePlaylistActivity can reopen the same groups later.
 */
package com.prilenex.worldtv.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import com.prilenex.worldtv.ads.InterstitialAdLoader
import com.prilenex.worldtv.server.RequestUtils
import com.prilenex.worldtv.server.WorldTVApiClient
import com.prilenex.worldtv.server.models.ChannelsData
import com.prilenex.worldtv.server.models.PlaylistGroupDataResponse
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil
import com.prilenex.worldtv.util.PreferenceUtil
import java.util.Locale

object ActivityUtils {
    private const val TAG = "ActivityUtils"

    /**
     * Kept only in memory. If the process restarts it is null, and restorePlaylistActivity then
     * falls back to MainActivity.
     */
    private var lastGroups: PlaylistGroupDataResponse? = null

    /**
     * The callback runs exactly once, on the main thread. Only a successful lookup is saved to
     * preferences; on failure the device locale's country is passed on but not stored (e.g. a
     * device set to en_US gives "US").
     */
    fun getCountryCode(context: Context, callback: (String) -> Unit) {
        // Built on the main looper whatever the calling thread, so the callback thread does not
        // depend on which thread the API client reports on.
        val mainHandler = Handler(Looper.getMainLooper())
        WorldTVApiClient.getCountryCodeFromIp(context, object : RequestUtils.OnResultListener<String> {
            override fun success(data: String) {
                PreferenceUtil.getInstance(context).setCountryCode(data)
                mainHandler.post { callback(data) }
            }

            override fun failure(ex: Exception) {
                Log.e(TAG, "getCountryCode: ", ex)
                mainHandler.post { callback(Locale.getDefault().country) }
            }
        })
    }

    fun goToPlaylistsActivity(activity: Activity, groups: PlaylistGroupDataResponse) {
        // Remembered before navigating so restorePlaylistActivity can rebuild this screen.
        lastGroups = groups
        val intent = Intent(activity, TabsActivity::class.java)
        intent.putExtra(TabsActivity.INTENT_KEY_GROUPS, groups)
        activity.startActivity(intent)
        // The caller is finished so that Back from the tabs screen does not return to it.
        activity.finish()
    }

    fun goToCountryActivity(activity: Activity, countryCode: String) {
        val intent = Intent(activity, TabsActivity::class.java)
        intent.putExtra(TabsActivity.INTENT_KEY_COUNTRY_DATA, countryCode)
        activity.startActivity(intent)
        activity.finish()
    }

    fun goToMainActivity(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // CLEAR_TASK drops the whole back stack, leaving MainActivity alone in its task. NEW_TASK
        // is required for that flag and also lets a non-Activity context such as the application
        // context start it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    fun restorePlaylistActivity(activity: Activity) {
        // Copied to a local so the null check smart-casts the mutable property.
        val groups = lastGroups
        if (groups == null) {
            goToMainActivity(activity.applicationContext)
            activity.finish()
        } else {
            goToPlaylistsActivity(activity, groups)
        }
    }

    fun startExoPlayerActivity(context: Context, url: String) {
        val intent = Intent(context, ExoPlayerActivity::class.java)
        intent.putExtra(ExoPlayerActivity.ARG_STREAM_URL, url)
        startPlayer(context, intent)
    }

    fun startExoPlayerActivity(context: Context, channel: ChannelsData, adDisplayed: Boolean) {
        val intent = Intent(context, ExoPlayerActivity::class.java)
        intent.putExtra(ExoPlayerActivity.INTENT_KEY_CHANNEL_DATA, channel)
        intent.putExtra(ExoPlayerActivity.ARG_AD_DISPLAYED, adDisplayed)
        startPlayer(context, intent)
    }

    private fun startPlayer(context: Context, intent: Intent) {
        // Starting an activity from a non-Activity context needs NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun goToPlayerWithInterstitialCheckingStreamResponse(activity: AppCompatActivity, channel: ChannelsData, progressBar: ProgressBar) {
        progressBar.visibility = View.VISIBLE
        // The progress bar stays visible until the check reports back. Both outcomes reach
        // openPlayer on the UI thread, and a failed check counts as a bad stream.
        RequestUtils.checkResponseCode(channel.streamUrl, 10, object : RequestUtils.OnResultListener<Boolean> {
            override fun success(data: Boolean) {
                activity.runOnUiThread { openPlayer(activity, channel, progressBar, data) }
            }

            override fun failure(ex: Exception) {
                Log.e(TAG, "checkResponseCode: ", ex)
                activity.runOnUiThread { openPlayer(activity, channel, progressBar, false) }
            }
        })
    }

    private fun openPlayer(activity: AppCompatActivity, channel: ChannelsData, progressBar: ProgressBar, streamOk: Boolean) {
        progressBar.visibility = View.GONE
        // An ad needs all three checks to pass. For example, a failed stream check gives streamOk
        // false, so the player opens at once with adDisplayed false.
        if (streamOk && channel.canShowAd() && InterstitialAdLoader.getInstance().canShowAd(activity)) {
            // The player opens only from the ad's completion callback, marked as ad displayed.
            InterstitialAdLoader.getInstance().showAd(activity) { startExoPlayerActivity(activity, channel, true) }
        } else {
            startExoPlayerActivity(activity, channel, false)
        }
    }

    fun openChromeCustomTabWithInterstitial(activity: AppCompatActivity, url: String) {
        // A remote config switch and the loader's own check both gate the ad. Without either, the
        // tab opens directly.
        if (FirebaseRemoteConfigUtil.getInstance().interstitialsInitialContentOn() && InterstitialAdLoader.getInstance().canShowAd(activity)) {
            InterstitialAdLoader.getInstance().showAd(activity) { openCustomTab(activity, url) }
        } else {
            openCustomTab(activity, url)
        }
    }

    private fun openCustomTab(activity: Activity, url: String) {
        CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url))
    }
}
