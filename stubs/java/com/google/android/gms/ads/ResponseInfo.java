// Stand-in for the Mobile Ads SDK's ResponseInfo: holds nothing, not the real SDK.
package com.google.android.gms.ads;

/** Details of an ad response. The app only prints it, so it holds just an id. */
public class ResponseInfo {
    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() { return responseId; }

    @Override
    public String toString() {
        return "ResponseInfo(" + responseId + ")";
    }
}
