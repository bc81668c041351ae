// Stand-in for the Google Mobile Ads SDK's client registry: hands out the display utility.
package adclient;

import com.google.android.gms.internal.ads.ll0;

public final class ClientRegistry {

    private static final ll0 DISPLAY_UTIL = new ll0();

    private ClientRegistry() {
    }

    public static ll0 getDisplayUtil() {
        return DISPLAY_UTIL;
    }
}
