// Stand-in for Google Mobile Ads (ads are not rebuilt here): a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code a load reports when the ad unit id is empty. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
