// Stand-in for the Mobile Ads SDK's AdListener, not the real SDK.
package com.google.android.gms.ads;

/** Ad lifecycle callbacks for an AdLoader. Every method is a no-op; override what you need. */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}

    public void onAdImpression() {}

    public void onAdClicked() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
