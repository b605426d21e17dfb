/*
 * Logs each ad event under its callback name. When an ad finishes loading, it also makes the
 * owning ActivityMMFree's adView visible, so the activity must have adView set before a load can
 * complete.
 */
package app.modbus2;

import android.util.Log;

import com.Syrotor.Hubble.ActivityMMFree;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public final class AdLogListener extends AdListener {
    public final ActivityMMFree activity;

    public AdLogListener(ActivityMMFree activityMMFree) {
        this.activity = activityMMFree;
    }

    @Override
    public final void onAdClicked() {
        Log.i("onAdClicked", "1");
    }

    @Override
    public final void onAdClosed() {
        Log.i("onAdClosed", "1");
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError loadAdError) {
        Log.i("onAdFailedToLoad", "1");
    }

    @Override
    public final void onAdLoaded() {
        Log.i("onAdLoaded", "1");
        // 0 is View.VISIBLE. A failed load only logs and leaves the view as it was.
        this.activity.adView.setVisibility(0);
    }

    @Override
    public final void onAdOpened() {
        Log.i("onAdOpened", "1");
    }
}
