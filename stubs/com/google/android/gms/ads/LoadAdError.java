// Stand-in for com.google.android.gms.ads.LoadAdError (play-services-ads, not served to this
// project): why an ad request brought no ad.
package com.google.android.gms.ads;

public final class LoadAdError {
    public static final String DOMAIN = "com.google.android.gms.ads";

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "{ Code: " + code + ", Message: " + message + ", Domain: " + DOMAIN + " }";
    }
}
