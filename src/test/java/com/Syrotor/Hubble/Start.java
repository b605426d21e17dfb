/*
 * Starts one activity, chosen by the activity system property and defaulting to ActivityMMFree,
 * renders its whole window into a PNG under target and prints every visible, non-empty text in it.
 * A simple name is tried in each known package in turn, and the first class that loads is used; a
 * name containing a dot is loaded as given. Native graphics mode and a fixed 360 by 640 dp screen
 * make the drawing real and its size the same on each run.
 */
package com.Syrotor.Hubble;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (README "Start"): starts an activity under Robolectric, renders its window to
 * target/start-NAME.png and prints the texts on it.
 * mvn -B test -Dtest=Start [-Dactivity=ActivityMMFree|ModbusMonitor|MainHorizonActivity|SonicDriverMainActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "ActivityMMFree");
        String[] known = {"com.Syrotor.Hubble.", "com.Syrotor.ui.horizon.ui.", "com.Syrotor.ui.sonicDriver.ui."};
        Class<?> type = null;
        for (String pkg : known) {
            try {
                // A dotted name is loaded as given on the first pass; otherwise each package
                // prefix is tried until one loads.
                type = Class.forName(name.contains(".") ? name : pkg + name);
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        // visible() attaches the window, so the decor view is laid out with a real size to draw.
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // A bitmap the size of the laid-out window; ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/start-" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Names the class and the file so the caller can find the image.
        System.out.println("started " + type.getName() + ", screen in " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children, so only texts that are on
        // screen get printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks the tree depth-first in child order, so texts print in the order of the view
            // tree.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
