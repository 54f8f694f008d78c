// Stand-in for the Mobile Ads SDK's OnInitializationCompleteListener, not the real SDK.
package com.google.android.gms.ads.initialization;

/** Told when MobileAds.initialize has finished. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
