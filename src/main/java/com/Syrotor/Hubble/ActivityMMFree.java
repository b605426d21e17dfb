/*
 * Shows the free main-menu screen: it sets its layout, installs the toolbar as the action bar,
 * keeps the ad banner view in adView and posts a task built from this activity with code 9 to the
 * main looper, to run 7000 ms (7 s) later.
 */
package com.Syrotor.Hubble;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.activity.b_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import screen.ScreenListener;

public class ActivityMMFree extends AppCompatActivity implements ScreenListener {

    public static final int DEFAULT_STATE = 0;
    public AdView adView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed layout inflation is only printed, so onCreate goes on to the toolbar lookup.
        try {
            setContentView(R.layout.activity_mm_free);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toolbar toolbar = findViewById(R.id.mm_free_toolbar);
        setSupportActionBar(toolbar);
        try {
            // The banner lookup and the delayed post share one guard, so an exception in either is
            // printed and onCreate still returns normally.
            AdView mAdView = findViewById(R.id.adViewFree);
            adView = mAdView;
            // Create a new Handler
            Handler handler = new Handler(getMainLooper());

            // Schedule a delayed task
            handler.postDelayed(new b_2(this, 9), 7000);

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

}
