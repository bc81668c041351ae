// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: a full-screen ad's events, each empty by default.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
