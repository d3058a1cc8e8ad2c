// Stand-in for the Google Mobile Ads SDK, which no registry serves: initialisation completes and
// every ad load answers "no fill", so no ad ever exists.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
