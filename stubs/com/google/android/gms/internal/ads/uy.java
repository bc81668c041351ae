// Stand-in for the Google Mobile Ads SDK's internal flag type uy: a flag holding its default value.
package com.google.android.gms.internal.ads;

public final class uy {

    private final Object defaultValue;

    public uy(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
