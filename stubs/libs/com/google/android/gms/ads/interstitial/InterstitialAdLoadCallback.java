// Stand-in for the Google Mobile Ads SDK, which no registry serves: initialisation completes and
// every ad load answers "no fill", so no ad ever exists.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
