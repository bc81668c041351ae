// Stand-in for the Google Mobile Ads SDK's AdListener: a banner's load events, each empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
