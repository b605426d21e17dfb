package app.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every periodMs. Running task runs the action now and
 * schedules the next run; cancel stops the runs until task is run again.
 */
public final class PortConfig {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable action;
    public final long periodMs;
    public final Object task;

    public PortConfig(Runnable action, long periodMs) {
        this.action = action;
        this.periodMs = periodMs;
        this.task = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this);
                PortConfig.this.action.run();
                handler.postDelayed(this, PortConfig.this.periodMs);
            }
        };
    }

    public final void cancel() {
        handler.removeCallbacks((Runnable) task);
    }
}
