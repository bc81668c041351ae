// Stand-in for the Google Mobile Ads SDK's platform version check.
package platform;

import android.os.Build;

public final class VersionUtil {

    private VersionUtil() {
    }

    /** True from Android 5.0 (API 21), the app's minimum, on. */
    public static boolean isSupportedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
