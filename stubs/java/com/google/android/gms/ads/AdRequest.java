// Stand-in for the Mobile Ads SDK's AdRequest: an empty request, not the real SDK.
package com.google.android.gms.ads;

/** An ad request. It carries no targeting; loads ignore its contents. */
public class AdRequest {
    protected AdRequest(Builder builder) {}

    /** Builds an AdRequest. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
