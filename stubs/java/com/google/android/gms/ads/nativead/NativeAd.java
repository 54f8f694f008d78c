// Stand-in for the Mobile Ads SDK's NativeAd: a blank ad, not the real SDK.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

/**
 * A native ad's assets. Ads from this stand-in are blank: the headline is "Ad" and every other
 * asset is null.
 */
public class NativeAd {
    private final String headline;

    /** A blank ad with the headline "Ad". */
    public NativeAd() {
        this("Ad");
    }

    public NativeAd(String headline) {
        this.headline = headline;
    }

    public String getHeadline() { return headline; }

    public String getBody() { return null; }

    public String getCallToAction() { return null; }

    public Image getIcon() { return null; }

    public String getPrice() { return null; }

    public String getStore() { return null; }

    public Double getStarRating() { return null; }

    public String getAdvertiser() { return null; }

    /** Releases the ad. Nothing is held, so this does nothing. */
    public void destroy() {}

    /** An image asset. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    /** Told about each native ad an AdLoader delivers. */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
