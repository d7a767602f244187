// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ads are fetched;
// a request is only a token.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
