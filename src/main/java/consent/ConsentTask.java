package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * The settings screen's banner ad, loaded with the consent status. run() may be called on any
 * thread; the AdView is built and used on the main thread only. The banner is not attached to a
 * layout (the screen has no ad container).
 */
public final class ConsentTask implements Runnable {

    private static final String TAG = "ConsentTask";
    /** Google's test banner ad unit; replace with the app's own. */
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";

    private final ConsentListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ConsentStatus consentStatus;
    // main thread only
    private AdView adView;
    private boolean destroyed;

    public ConsentTask(ConsentListener listener, ConsentStatus status) {
        this.listener = listener;
        setConsentStatus(status);
    }

    @Override
    public void run() {
        mainHandler.post(this::loadBanner);
    }

    private void loadBanner() {
        if (destroyed) {
            return;
        }
        if (adView == null) {
            Activity activity = listener.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(BANNER_AD_UNIT_ID);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    Log.i(TAG, "Banner not loaded: " + error.getMessage());
                }
            });
        }
        adView.loadAd(ConsentManager.newAdRequest(consentStatus));
    }

    /** The status used by the next load (refresh); null counts as UNKNOWN. */
    public void setConsentStatus(ConsentStatus status) {
        this.consentStatus = status != null ? status : ConsentStatus.UNKNOWN;
    }

    /** Reloads the banner with the current status, if it has been built. */
    public void refresh() {
        if (adView != null && !destroyed) {
            adView.loadAd(ConsentManager.newAdRequest(consentStatus));
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /** Destroys the banner; a load still pending from run() is dropped. */
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
