/*
 * Serves as the start screen and decides where the app goes first. onCreate sets up the layout,
 * analytics, Crashlytics and AppLovin. If channelsScraped() is true, it waits for the remote
 * config and may show an app-open ad before loading; otherwise it loads at once. initLoad has
 * three branches: fetch add-channels data and open InitialStationsActivity, load World TV playlist
 * groups and open the playlists screen, or go straight to the country screen. Banner ads are set
 * up only after BaseActivity reports that the Mobile Ads SDK is ready.
 */
package com.prilenex.worldtv.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.prilenex.worldtv.App
import com.prilenex.worldtv.R
import com.prilenex.worldtv.ads.banner.BannerSwitcher
import com.prilenex.worldtv.dialogs.DebugDialog
import com.prilenex.worldtv.livedata.StateData
import com.prilenex.worldtv.server.RequestUtils
import com.prilenex.worldtv.server.WorldTVApiClient
import com.prilenex.worldtv.server.models.AppConfigData
import com.prilenex.worldtv.util.AppTargetUtil
import com.prilenex.worldtv.util.FirebaseRemoteConfigUtil
import com.prilenex.worldtv.util.PreferenceUtil
import com.prilenex.worldtv.util.Util
import com.prilenex.worldtv.views.ErrorLoadingView
import java.io.Serializable

class MainActivity : BaseActivity() {

    private var loadingLl: LinearLayout? = null
    var debug: Button? = null
    private var errorLoadingView: ErrorLoadingView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate: ")
        // The base class starts the consent check here, before the layout exists.
        // onMobileAdsInitialized can therefore fire at any point afterwards.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        Log.d(TAG, "onCreate: UUID: ${PreferenceUtil.getInstance(this).userID}")

        FirebaseRemoteConfigUtil.getInstance()

        // Both target checks only warn with a debug toast. Startup goes on either way.
        if (!AppTargetUtil.admobMetadataOk(this)) {
            Util.debugToast(this, "Wrong ad app ID")
        }

        if (!AppTargetUtil.packageIdOk(this)) {
            Util.debugToast(this, "Wrong package ID")
        }

        loadingLl = findViewById(R.id.loading_ll)

        errorLoadingView = findViewById(R.id.error_loading)

        debug = findViewById(R.id.debug)

        debug?.visibility = View.GONE

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)


        // The retry button reruns initLoad. On the World TV branch, initLoad shows the loading
        // view again and hides this error view.
        errorLoadingView?.findViewById<View>(R.id.btn_load)?.setOnClickListener {
            Toast.makeText(
                this,
                R.string.reload,
                Toast.LENGTH_SHORT
            )
                .show()
            initLoad()
        }

        // set applovin mediation provider
        AppLovinSdk.getInstance(applicationContext).mediationProvider = "max"
        // AppLovin starts here on its own and does not wait for the consent flow in BaseActivity.
        AppLovinSdk.initializeSdk(
            applicationContext
        ) {
            Log.d(
                TAG,
                "AppLovinSdk: onSdkInitialized: "
            )
        }


        // channels already scraped: wait for the remote config before loading
        if (PreferenceUtil.getInstance(this).channelsScraped()) {
            val configLoaded =
                FirebaseRemoteConfigUtil.getInstance().configLoaded()

            val activity = this
            // The emitted value is ignored. Each emission only signals that the remote config can
            // be read.
            configLoaded.observe(activity) { _ ->
                if (FirebaseRemoteConfigUtil.getInstance()
                        .appStartAdOn() && !PreferenceUtil.getInstance(activity).isProVersion()
                ) {
                        Log.d(TAG, "onCreate: appStartAdOn: true")
                        App.getInstance()
                            .showAdIfAvailable(activity,
                                object : App.OnShowAdCompleteListener {

                                    override fun onShowAdComplete() {
                                        activity.initLoad()
                                    }
                                })
                }
                else {
                    activity.initLoad()
                }
            }
        } else {
            // On this path no app-open ad is shown. The ad is marked as already displayed and
            // loading starts at once.
            App.getInstance().setAppOpenAdDisplayed(true)
            initLoad()
        }
    }

    // wait until the mobile ads SDK is initialized
    // and then initialize the banner ad
    override fun onMobileAdsInitialized() {
        // This runs from the SDK init callback, so the banner config reads the remote config as it
        // stands at that moment.
        val bannerSwitcher = BannerSwitcher.getInstance()
        bannerSwitcher.initConfig(this, FirebaseRemoteConfigUtil.getInstance())
    }

    internal fun initLoad()
    {
        // The add-channels flow comes first. After that, World TV builds load playlist groups and
        // other builds go to their fixed country.
        if (mustStartAddChannelsActivity()) {
            ActivityUtils.getCountryCode(this) { countryCode: String ->
                WorldTVApiClient.getAddChannelsData(
                    this,
                    object : RequestUtils.OnResultListener<AppConfigData> {
                        override fun success(appConfigData: AppConfigData) {
                            openInitialStationsActivity(appConfigData, countryCode)
                        }

                        override fun failure(e: Exception) {
                            Log.e(TAG, "failure: ", e)

                            // If the fetch fails, an empty config (blank strings, false, null) is
                            // passed instead. The user still reaches InitialStationsActivity with
                            // the detected country code.
                            val emptyAppConfigData = AppConfigData("", "", false, null)
                            openInitialStationsActivity(emptyAppConfigData, countryCode)
                        }
                    }
                )
            }
        } else if (AppTargetUtil.isWorldTvVariant()) {
            loadMainWorldTVGroups()
        } else {
            ActivityUtils.goToCountryActivity(
                this,
                AppTargetUtil.getCountryCode()!!
            )
        }
    }


    internal fun openInitialStationsActivity(
        appConfigData: AppConfigData,
        countryCode: String
    ) {
        val intent = Intent(
            applicationContext,
            InitialStationsActivity::class.java
        )
        intent.putExtra(
            "add_channels_data",
            appConfigData as Serializable
        )
        intent.putExtra(
            "country_code",
            countryCode
        )
        // finish() removes this loader from the back stack, so Back from the next screen does not
        // return here.
        startActivity(intent)
        finish()
    }

    private fun loadMainWorldTVGroups() {
        // The loading view is shown and the error view hidden before the request. This resets the
        // screen when the retry button calls back in.
        loadingLl!!.setVisibility(View.VISIBLE)
        errorLoadingView!!.setVisibility(View.GONE)
        val playlistsData =
            WorldTVApiClient.getPlaylistGroups(this)

        // On SUCCESS the groups are passed on, and the !! expects data to be present with that
        // status. On ERROR the error view with its retry button is shown. Any other status is
        // ignored.
        playlistsData.observe(this) { currentPlaylistGroupsData ->
            when (currentPlaylistGroupsData.getStatus()) {

                StateData.DataStatus.SUCCESS -> {
                    runOnUiThread {
                        ActivityUtils.goToPlaylistsActivity(
                            this,
                            currentPlaylistGroupsData.getData()!!
                        )
                    }
                }
                StateData.DataStatus.ERROR -> {
                    loadingLl!!.setVisibility(View.GONE)
                    errorLoadingView!!.setVisibility(View.VISIBLE)
                    Toast.makeText(this, "error", Toast.LENGTH_SHORT).show()
                }
                else -> {}
            }
        }
    }


    private fun mustStartAddChannelsActivity(): Boolean {

        // The add-channels flow keeps running on each start until channelsScraped() returns true.
        return !PreferenceUtil.getInstance(this).channelsScraped()
    }

    companion object {
        private const val TAG = "MainActivityLogs"
        private fun showDebugDialog(activity: MainActivity, view: View) {
            DebugDialog.create()
                .show(activity.supportFragmentManager, "DEBUG_DIALOG")
        }
    }
}
