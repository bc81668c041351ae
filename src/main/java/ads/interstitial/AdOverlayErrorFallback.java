/*
 * Overlay used when the launch data holds no usable overlay type: on creation it logs that, sets
 * the overlay state and finishes the host activity.
 */
package ads.interstitial;

import android.app.Activity;
import android.os.Bundle;

import adutil.AdLog;

public final class AdOverlayErrorFallback extends AdOverlayBase {

    public AdOverlayErrorFallback(Activity activity){
        super(activity);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AdLog.log("AdOverlayParcel is null or does not contain valid overlay type.");
        this.overlayState = 4;
        this.activity.finish();
    }
}
