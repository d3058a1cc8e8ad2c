/*
 * Asks for ad consent through the User Messaging Platform when an activity is created, then starts
 * the Google Mobile Ads SDK once ads may be requested. onCreate calls checkConsent. That method
 * can start the SDK in two ways: at once if consent stored from an earlier session already allows
 * ads, or later from the consent form callback. An AtomicBoolean lets only the first of these
 * calls go through, and subclasses learn that the SDK is ready through onMobileAdsInitialized.
 */
package com.prilenex.worldtv.activities

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseActivity : AppCompatActivity() {

    private lateinit var consentInformation: ConsentInformation

    /**
     * This is a per-instance guard. getAndSet returns the old value, so the first caller sees
     * false and goes on, while any later caller returns early.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    private fun initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            Log.d(TAG, "initializeMobileAdsSdk: already called")
            return
        }

        // Initialize the Google Mobile Ads SDK.
        Log.d(TAG, "initializing MobileAdsSdk")
        // This callback runs after the SDK finishes initializing. It is the only place that calls
        // onMobileAdsInitialized.
        MobileAds.initialize(this) { onMobileAdsInitialized() }
    }

    /**
     * Empty by default. Subclasses override it to start ad work that needs a ready SDK.
     */
    open fun onMobileAdsInitialized() {}

    private fun checkConsent() {
        Log.d(TAG, "checkConsent: ")
        // Set tag for underage of consent. false means users are not under age
        // of consent.
        val params =
            ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)

        Log.d(
            TAG,
            "checkConsent: isConsentFormAvailable: ${consentInformation.isConsentFormAvailable}"
        )
        val activity = this
        // The update is asynchronous. The success lambda runs later, shows the form only if
        // consent is required, and then checks canRequestAds again with the fresh result.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    activity
                ) { loadAndShowError ->
                    if (loadAndShowError != null) {
                        Log.w(
                            TAG, String.format(
                                "loadAndShowError: %s: %s",
                                loadAndShowError.errorCode,
                                loadAndShowError.message
                            )
                        )
                    }
                    // Consent has been gathered.
                    if (activity.consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk()
                    }
                }
            }

        ) { requestConsentError ->
            Log.w(
                TAG, String.format(
                    "requestConsentError: %s: %s",
                    requestConsentError.errorCode,
                    requestConsentError.message
                )
            )
        }

        // This check runs before the update above finishes, using consent saved earlier. Returning
        // users therefore get the SDK started without waiting, and the guard absorbs the second
        // call.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: ")
        // An exception in the consent setup goes to Crashlytics instead of ending onCreate, so
        // subclasses still finish their own setup.
        try {
            checkConsent()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    companion object {
        private const val TAG = "BaseActivityLogs"
    }
}
