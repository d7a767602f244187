// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// a reward is never given.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
