package app.dispatch;

import androidx.work.p_2;

/**
 * Runnable carrying its submission time and task context for the scheduler.
 */
public abstract class ScheduledTask implements Runnable {
    public long time;
    public p_2 context;

    public ScheduledTask(long time, p_2 context) {
        this.time = time;
        this.context = context;
    }
}
