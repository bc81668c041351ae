package ads.interstitial;

import android.app.Activity;
import android.os.Bundle;

/** Base of the ad overlays shown in an activity. */
public class AdOverlayBase {

    protected final Activity activity;
    /** The overlay's state, set by subclasses. */
    protected int overlayState;

    public AdOverlayBase(Activity activity) {
        this.activity = activity;
    }

    /** Called from the activity's onCreate; does nothing by default. */
    public void onCreate(Bundle savedInstanceState) {
    }
}
