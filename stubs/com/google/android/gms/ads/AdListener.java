// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// the banner tells its listener that it loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
