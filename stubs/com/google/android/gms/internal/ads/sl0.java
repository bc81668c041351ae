// Stand-in for the Google Mobile Ads SDK's internal logger sl0.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class sl0 {

    private sl0() {
    }

    public static void b(String message) {
        Log.w("Ads", message);
    }
}
