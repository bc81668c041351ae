// Stand-in for the Google Mobile Ads Consent SDK's ConsentForm: an AlertDialog offering the chosen
// ad options as buttons; the one taken is reported through onConsentFormClosed(status, false).
package com.google.ads.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {

    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean loaded;
    private AlertDialog dialog;

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.privacyUrl = builder.privacyUrl;
        this.listener = builder.listener != null ? builder.listener : new ConsentFormListener() { };
        this.personalizedOption = builder.personalizedOption;
        this.nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** Nothing to fetch: reports onConsentFormLoaded later on the main thread. */
    public void load() {
        // Nothing is fetched here, unlike the real SDK, which loads the form's page into a
        // WebView; loaded turns true only once the main looper runs this, so an earlier show()
        // reports an error.
        mainHandler.post(() -> {
            loaded = true;
            listener.onConsentFormLoaded();
        });
    }

    /** Shows the choices; reports an error when not loaded or when there is nowhere to show it. */
    public void show() {
        if (!loaded) {
            listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            listener.onConsentFormError("Consent form needs a running activity.");
            return;
        }
        if (!personalizedOption && !nonPersonalizedOption) {
            listener.onConsentFormError("Consent form has no options.");
            return;
        }
        String message = "Choose how the ads you see are selected.";
        if (privacyUrl != null) {
            message += "\nPrivacy policy: " + privacyUrl;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Ads")
                .setMessage(message)
                .setCancelable(false);
        if (personalizedOption) {
            builder.setPositiveButton("Personalised ads", (d, which) -> close(ConsentStatus.PERSONALIZED));
        }
        if (nonPersonalizedOption) {
            builder.setNegativeButton("Non-personalised ads", (d, which) -> close(ConsentStatus.NON_PERSONALIZED));
        }
        dialog = builder.show();
        listener.onConsentFormOpened();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void close(ConsentStatus status) {
        dialog = null;
        // userPrefersAdFree is always false here because no ad-free choice is offered, whereas the
        // real form can report true.
        listener.onConsentFormClosed(status, false);
    }

    public static final class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            this.personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            this.nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
