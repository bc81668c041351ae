package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The splash's ad wait: loads an interstitial with the consent status and shows it. When it
 * closes, fails to load or show, or skip() is called, callback.onSettingsRequested() runs once,
 * posted to the main thread. run() may be called on any thread.
 */
public final class LoadingTask implements Runnable {

    private static final String TAG = "LoadingTask";
    /** Google's test interstitial ad unit; replace with the app's own. */
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private final ConsentListener listener;
    private final LoadingCallback callback;
    private final ConsentStatus consentStatus;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean finished = new AtomicBoolean();

    public LoadingTask(ConsentListener listener, LoadingCallback callback, ConsentStatus status) {
        this.listener = listener;
        this.callback = callback;
        this.consentStatus = status != null ? status : ConsentStatus.UNKNOWN;
    }

    @Override
    public void run() {
        mainHandler.post(this::loadInterstitial);
    }

    private void loadInterstitial() {
        Activity activity = liveActivity();
        if (activity == null) {
            return;
        }
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, ConsentManager.newAdRequest(consentStatus),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        show(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        Log.i(TAG, "Interstitial not loaded: " + error.getMessage());
                        finish();
                    }
                });
    }

    private void show(InterstitialAd interstitialAd) {
        Activity activity = liveActivity();
        if (activity == null) {
            return;
        }
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                finish();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                Log.i(TAG, "Interstitial not shown: " + error.getMessage());
                finish();
            }
        });
        interstitialAd.show(activity);
    }

    /** The activity to use, or null when the wait is over or (ending it) the activity is going. */
    private Activity liveActivity() {
        if (finished.get()) {
            return null;
        }
        Activity activity = listener.getActivity();
        if (activity == null || activity.isFinishing()) {
            finish();
            return null;
        }
        return activity;
    }

    /** Ends the wait now; an interstitial loading meanwhile is not shown. */
    public void skip() {
        finish();
    }

    private void finish() {
        if (finished.compareAndSet(false, true)) {
            mainHandler.post(callback::onSettingsRequested);
        }
    }
}
