// Stand-in for the Google Mobile Ads SDK, which no registry serves: initialisation completes and
// every ad load answers "no fill", so no ad ever exists.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {
}
