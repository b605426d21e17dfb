/*
 * Wraps a Runnable as a ScheduledTask so the block carries a submission time and task context
 * through the scheduler.
 */
package app.dispatch;

import androidx.work.TaskContext;

import coroutines.ByteUtils;

public final class DispatchedTask extends ScheduledTask {
    public final Runnable block;

    @Override
    public final void run() {
        try {
            block.run();
        } finally {
            context.getClass();
        }

    }

    @Override
    public final String toString() {
        // Formats as Task[simpleName@address, time, context], where address comes from
        // ByteUtils.addressOf on the block.
        return "Task[" + block.getClass().getSimpleName() + '@' + ByteUtils.addressOf(block) + ", " + time + ", " + context + ']';
    }

    public DispatchedTask(Runnable block, long submissionTime, TaskContext taskContext) {
        super(submissionTime, taskContext);
        this.block = block;
    }
}
