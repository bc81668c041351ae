// Stand-in for the Google Mobile Ads Consent SDK's ConsentInformation: keeps the consent status in
// SharedPreferences; an update asks no server and answers with the stored status. No location is
// looked up: the user counts as outside the EEA unless setDebugGeography says EEA.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {

    private static final String PREFS_NAME = "com.google.ads.consent.stub";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_DEBUG_GEOGRAPHY = "debug_geography";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The state lives in SharedPreferences, so every instance for one app sees the same status. */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /** The stored status, UNKNOWN when none is stored. */
    public ConsentStatus getConsentStatus() {
        String name = prefs.getString(KEY_STATUS, null);
        if (name != null) {
            try {
                return ConsentStatus.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // an unreadable value counts as no answer
            }
        }
        return ConsentStatus.UNKNOWN;
    }

    /** Stores the status; null or UNKNOWN clears it. */
    public void setConsentStatus(ConsentStatus consentStatus) {
        if (consentStatus == null || consentStatus == ConsentStatus.UNKNOWN) {
            prefs.edit().remove(KEY_STATUS).apply();
        } else {
            prefs.edit().putString(KEY_STATUS, consentStatus.name()).apply();
        }
    }

    /** True only when the debug geography is DEBUG_GEOGRAPHY_EEA (no location lookup is made). */
    public boolean isRequestLocationInEeaOrUnknown() {
        return getDebugGeography() == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    /** Stores where the user is taken to be; null means DEBUG_GEOGRAPHY_DISABLED. */
    public void setDebugGeography(DebugGeography debugGeography) {
        DebugGeography value = debugGeography != null ? debugGeography : DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        prefs.edit().putString(KEY_DEBUG_GEOGRAPHY, value.name()).apply();
    }

    public DebugGeography getDebugGeography() {
        String name = prefs.getString(KEY_DEBUG_GEOGRAPHY, DebugGeography.DEBUG_GEOGRAPHY_DISABLED.name());
        try {
            return DebugGeography.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        }
    }

    /**
     * Answers later on the main thread: the stored status, or a failure when no publisher id is
     * given.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        boolean hasId = false;
        if (publisherIds != null) {
            for (String id : publisherIds) {
                if (id != null && !id.isEmpty()) {
                    hasId = true;
                    break;
                }
            }
        }
        final boolean valid = hasId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (valid) {
                listener.onConsentInfoUpdated(getConsentStatus());
            } else {
                listener.onFailedToUpdateConsentInfo("No publisher id given.");
            }
        });
    }
}
