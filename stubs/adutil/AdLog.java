// Stand-in for the Google Mobile Ads SDK's ad logger.
package adutil;

import android.util.Log;

public final class AdLog {

    private AdLog() {
    }

    public static void log(String message) {
        Log.w("Ads", message);
    }
}
