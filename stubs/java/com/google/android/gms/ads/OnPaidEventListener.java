// Stand-in for the Mobile Ads SDK's OnPaidEventListener, not the real SDK.
package com.google.android.gms.ads;

/** Told the value of an impression. */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
