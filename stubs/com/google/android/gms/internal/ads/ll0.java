// Stand-in for the Google Mobile Ads SDK's internal display utility ll0: dp to pixels.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class ll0 {

    /** dp converted to pixels with the display density, rounded. */
    public static int y(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
