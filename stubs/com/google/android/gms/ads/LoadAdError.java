// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// the stand-in never fails to load, so this is never made.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
