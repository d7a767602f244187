// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// the stand-in's ads never fail, so no error is made.
package com.google.android.gms.ads;

public class AdError {
}
