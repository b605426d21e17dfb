/*
 * Abstract base for scheduled work, holding a mutable submission time and task context.
 */
package app.dispatch;

import androidx.work.TaskContext;

public abstract class ScheduledTask implements Runnable {
    public long time;
    public TaskContext context;

    public ScheduledTask(long time, TaskContext context) {
        this.time = time;
        this.context = context;
    }
}
