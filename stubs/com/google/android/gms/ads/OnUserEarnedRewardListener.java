// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// nothing is watched, so no reward is earned.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
