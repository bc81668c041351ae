/*
 * Overlay that only passes its activity to the shared base behaviour.
 */
package ads.interstitial;

import android.app.Activity;

public final class SimpleAdOverlay extends AdOverlayBase {

    public SimpleAdOverlay(Activity activity) {
        super(activity);
    }
}
