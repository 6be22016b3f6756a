// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no registry here serves.
// It carries no targeting: the stand-in InterstitialAd needs nothing from it.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
