/*
 * Dispatcher that owns one TaskScheduler built from its constructor arguments and sends every
 * block to it with the non-blocking task context, ignoring the execution context.
 */
package app.dispatch;

import context.ExecutionContext;
import coroutines.ExecutorDispatcher;

public abstract class SchedulerDispatcher extends ExecutorDispatcher {
    public final TaskScheduler scheduler;

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        scheduler.dispatch(block, Tasks.nonBlockingContext, false);
    }
    public SchedulerDispatcher(int corePoolSize, int maxPoolSize, String schedulerName, long idleWorkerKeepAliveNs) {
        this.scheduler =  new TaskScheduler(corePoolSize, maxPoolSize, schedulerName, idleWorkerKeepAliveNs);
    }
}
