// Stand-in for the Google Mobile Ads Consent SDK's DebugGeography: where a consent update takes the
// user to be, for testing.
package com.google.ads.consent;

public enum DebugGeography {
    DEBUG_GEOGRAPHY_DISABLED,
    DEBUG_GEOGRAPHY_EEA,
    DEBUG_GEOGRAPHY_NOT_EEA
}
