// Stand-in for the Mobile Ads SDK's LoadAdError, not the real SDK.
package com.google.android.gms.ads;

/** An AdError raised while loading; it may carry information about the response. */
public class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.responseInfo = responseInfo;
    }

    /** May be null. The app only logs it. */
    public ResponseInfo getResponseInfo() { return responseInfo; }
}
