// Stand-in for the Mobile Ads SDK's AdValue, not the real SDK.
package com.google.android.gms.ads;

/** The value earned by an impression, in micros of currencyCode. */
public class AdValue {
    private final long valueMicros;
    private final String currencyCode;

    public AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() { return valueMicros; }

    public String getCurrencyCode() { return currencyCode; }
}
