// Stand-in for com.google.android.gms.ads.AdRequest (play-services-ads, not served to this
// project): a banner request with no targeting, made by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {
    /** The real library's code for a request that was answered with no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
