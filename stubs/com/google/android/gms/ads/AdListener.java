// Stand-in for com.google.android.gms.ads.AdListener (play-services-ads, not served to this
// project): the banner's event callbacks, all empty until a subclass overrides them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
