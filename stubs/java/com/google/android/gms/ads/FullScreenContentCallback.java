// Stand-in for the Mobile Ads SDK's FullScreenContentCallback, not the real SDK.
package com.google.android.gms.ads;

/** Callbacks of a full-screen (interstitial or rewarded) ad. Every method is a no-op. */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdImpression() {}

    public void onAdClicked() {}
}
