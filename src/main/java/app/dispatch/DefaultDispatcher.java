/*
 * Singleton dispatcher that ignores the execution context and hands every block straight to the
 * scheduler owned by DefaultScheduler.instance, tagged with the blocking task context.
 */
package app.dispatch;

import context.ExecutionContext;
import coroutines.Dispatcher;

public final class DefaultDispatcher extends Dispatcher {
    public static final DefaultDispatcher instance;

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        SchedulerDispatcher defaultScheduler = DefaultScheduler.instance;

        defaultScheduler.scheduler.dispatch(block, Tasks.blockingContext, false);
    }

    static {
        DefaultDispatcher dispatcher = new DefaultDispatcher();
        instance = dispatcher;
    }
}
