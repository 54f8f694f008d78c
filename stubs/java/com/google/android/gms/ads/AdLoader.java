// Stand-in for the Mobile Ads SDK's AdLoader: serves blank native ads locally, not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Loads native ads. Every load succeeds: each requested ad is delivered later, one per main-thread
 * message, to the forNativeAd listener. isLoading() is true until the last requested ad is being
 * delivered, so it is already false inside the callback for the last one.
 */
public class AdLoader {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;
    private int pending;

    private AdLoader(Builder builder) {
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    /** Loads one ad. */
    public void loadAd(AdRequest adRequest) {
        loadAds(adRequest, 1);
    }

    /** Loads maxNumberOfAds ads, delivered one by one. */
    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        for (int i = 0; i < maxNumberOfAds; i++) {
            pending++;
            mainHandler.post(this::deliverOne);
        }
    }

    /** True while some requested ad has not been delivered yet. */
    public boolean isLoading() {
        return pending > 0;
    }

    private void deliverOne() {
        pending--;
        if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(new NativeAd());
    }

    /** Builds an AdLoader for one ad unit. */
    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        /** The ad unit id is ignored (it may be empty). */
        public Builder(Context context, String adUnitId) {}

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        /** Kept for failures; this stand-in never fails a load. */
        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
