// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
