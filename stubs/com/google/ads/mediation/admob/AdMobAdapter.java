// Stand-in for the Google Mobile Ads SDK's AdMobAdapter: only the key under which AdMob's network extras (e.g. "npa") travel in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
