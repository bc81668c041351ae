// Stand-in for the Google Mobile Ads SDK's internal flag table cz: the interstitial close button's flags.
package com.google.android.gms.internal.ads;

public final class cz {

    /** Close icon style: "default", "white" or "black". */
    public static final uy V0 = new uy("default");
    /** Close button fade-in duration in ms; 0 means no fade. */
    public static final uy W0 = new uy(0L);
    /** Whether the fade-in gets a listener. */
    public static final uy X0 = new uy(false);

    private cz() {
    }
}
