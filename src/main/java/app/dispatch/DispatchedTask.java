package app.dispatch;

import androidx.work.p_2;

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
        // Debug form showing the block's class and identity, its submission time and its context.
        return "Task[" + block.getClass().getSimpleName() + '@' + ByteUtils.addressOf(block) + ", " + time + ", " + context + ']';
    }

    public DispatchedTask(Runnable block, long submissionTime, p_2 taskContext) {
        super(submissionTime, taskContext);
        this.block = block;
    }
}
