// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// a full-screen ad reports that it showed and was closed.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    /**
     * What every stand-in full-screen ad does when shown: nothing to see, so it closes at once.
     */
    public static void showAndClose(FullScreenContentCallback callback) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
