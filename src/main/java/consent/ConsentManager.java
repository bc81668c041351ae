package consent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.lannodor.EarphoneAssistant.R;

import java.net.MalformedURLException;
import java.net.URL;

/** Finds the user's ad-consent status and builds the consent form. */
public final class ConsentManager {

    private static final String TAG = "ConsentManager";
    /** The AdMob publisher id (Google's test publisher); replace with the app's own. */
    private static final String[] PUBLISHER_IDS = {"pub-3940256099942544"};

    private static final ConsentManager INSTANCE = new ConsentManager();

    private ConsentManager() {
    }

    public static ConsentManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stored status. When it is UNKNOWN, an update is requested and its answer (PERSONALIZED
     * for an unanswered user outside the EEA) is delivered later through
     * listener.onConsentStatusResolved (unless the activity is finishing by then).
     */
    public ConsentStatus getConsentStatus(ConsentListener listener) {
        AppCompatActivity activity = listener.getActivity();
        ConsentInformation information = ConsentInformation.getInstance(activity);
        ConsentStatus stored = information.getConsentStatus();
        if (stored != ConsentStatus.UNKNOWN) {
            return stored;
        }
        information.requestConsentInfoUpdate(PUBLISHER_IDS, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Outside the EEA no consent is needed: an unanswered user gets personalised ads.
                if (consentStatus == ConsentStatus.UNKNOWN && !information.isRequestLocationInEeaOrUnknown()) {
                    consentStatus = ConsentStatus.PERSONALIZED;
                }
                resolve(listener, consentStatus != null ? consentStatus : ConsentStatus.UNKNOWN);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                Log.w(TAG, "Consent update failed: " + reason);
                // A failed update resolves as NON_PERSONALIZED (not stored): the screen goes on
                // with the ads that need no consent, and the user is still asked later.
                resolve(listener, ConsentStatus.NON_PERSONALIZED);
            }
        });
        return ConsentStatus.UNKNOWN;
    }

    private static void resolve(ConsentListener listener, ConsentStatus status) {
        Activity activity = listener.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        listener.onConsentStatusResolved(status);
    }

    /**
     * A form offering personalised and non-personalised ads. privacyUrl null means the app's
     * R.string.url_privacy_policy; returns null when that is no valid URL.
     */
    public ConsentForm createConsentForm(Activity activity, ConsentFormListener formListener, URL privacyUrl) {
        URL url = privacyUrl;
        if (url == null) {
            try {
                url = new URL(activity.getString(R.string.url_privacy_policy));
            } catch (MalformedURLException e) {
                Log.w(TAG, "Invalid privacy policy URL", e);
                return null;
            }
        }
        return new ConsentForm.Builder(activity, url)
                .withListener(formListener)
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }

    /** Logs the form's error and shows it in a Toast; null gives a generic message. */
    public static void handleFormError(Activity activity, String errorDescription) {
        String message = errorDescription != null ? errorDescription : "The ad settings could not be shown.";
        Log.w(TAG, "Consent form error: " + message);
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the user still has something to answer: consent may be required (EEA or unknown
     * location) and no status is stored.
     */
    public boolean hasPolicyError(Context context) {
        ConsentInformation information = ConsentInformation.getInstance(context);
        return information.isRequestLocationInEeaOrUnknown()
                && information.getConsentStatus() == ConsentStatus.UNKNOWN;
    }

    /** An ad request for the status; anything but PERSONALIZED asks for non-personalised ads. */
    static AdRequest newAdRequest(ConsentStatus status) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (status != ConsentStatus.PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
