/*
 * Logs a TrackEvent to Firebase Analytics under its key with no parameters; a null context drops
 * it.
 */
package com.prilenex.worldtv.tracking

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseEvents {

    fun trackEvent(context: Context?, event: TrackEvent) {
        if (context == null) return

        FirebaseAnalytics.getInstance(context)
            .logEvent(event.key, null)
    }

}
