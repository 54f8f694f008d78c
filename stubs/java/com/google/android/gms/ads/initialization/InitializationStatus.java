// Stand-in for the Mobile Ads SDK's InitializationStatus: an empty marker, not the real SDK.
package com.google.android.gms.ads.initialization;

/** Result handed to OnInitializationCompleteListener. The app never reads it. */
public interface InitializationStatus {
}
