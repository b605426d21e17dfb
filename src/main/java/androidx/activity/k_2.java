/*
 * Reports an activity as fully drawn after a draw. execute() stores a pending callback and forces
 * a redraw, or, if no view is being watched yet, posts a reportFullyDrawn task instead. b()
 * registers this object as a draw listener once. onDraw() runs the pending callback, then detaches
 * once the reporter's flag is set or a 10-second deadline from construction has passed. a()
 * cancels both the posted removal and the listener.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

public final class k_2 implements j_2, ViewTreeObserver.OnDrawListener, Runnable {
    public Runnable d;
    public final ComponentActivity g;
    /**
     * The deadline is in uptime milliseconds; an instance built at uptime 2000 expires after
     * 12000.
     */
    public final long c;
    /**
     * True while the draw listener is registered; this guards against adding it twice.
     */
    public boolean f;

    public k_2(final FragmentActivity activity) {
        this.g = activity;
        this.c = SystemClock.uptimeMillis() + 10000L;
        this.f = false;
    }

    public final void a() {
        this.g.getWindow().getDecorView().removeCallbacks(this);
        this.g.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }

    public final void b(final View view) {
        if (!this.f) {
            this.f = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(final Runnable pendingCallback) {
        this.d = pendingCallback;
        final View decorView = this.g.getWindow().getDecorView();
        if (this.f) {
            // invalidate() is only valid on the UI thread, so other threads use postInvalidate()
            // instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
            }
            else {
                decorView.postInvalidate();
            }
        }
        else {
            decorView.postOnAnimation(new b_2(this, 1));
        }
    }

    // Schedules removal of this listener once drawing is reported or the deadline has passed.
    @Override
    public final void onDraw() {
        final Runnable pendingCallback = this.d;
        boolean fullyDrawn = true;
        if (pendingCallback != null) {
            pendingCallback.run();
            this.d = null;
            final FullyDrawnReporter mFullyDrawnReporter = this.g.mFullyDrawnReporter;
            synchronized (mFullyDrawnReporter.b) {
                fullyDrawn = mFullyDrawnReporter.c;
            }
        }
        else if (SystemClock.uptimeMillis() > this.c) {
            fullyDrawn = true;
        }
        else {
            fullyDrawn = false;
        }
        if (!fullyDrawn) {
            return;
        }
        this.f = false;
        // Removal is posted rather than done here, because the framework does not allow a draw
        // listener to be removed from inside onDraw.
        this.g.getWindow().getDecorView().post(this);
    }

    @Override
    public final void run() {
        this.g.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
