package consent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentStatus;

/** A screen that waits for the ad-consent status and hosts the consent tasks. */
public interface ConsentListener {

    /** The status, once ConsentManager has found it (on the main thread). */
    void onConsentStatusResolved(ConsentStatus consentStatus);

    AppCompatActivity getActivity();

    void dismissActivity();
}
