// Stand-in for the Google Mobile Ads Consent SDK's ConsentInfoUpdateListener: the answer to a consent information update.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
