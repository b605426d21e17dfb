/*
 * Executor-facing dispatcher that forwards all work to a static delegate chosen once at class
 * load, either DefaultDispatcher.instance itself or a LimitedDispatcher capping it at a configured
 * parallelism. execute routes through dispatch with the empty context, and close always throws, so
 * the shared instance cannot be shut down.
 */
package app.dispatch;

import java.util.concurrent.Executor;

import checks.Parallelism;
import android.support.v4.media.MiscUtils;
import context.EmptyContext;
import context.ExecutionContext;
import coroutines.Dispatcher;
import coroutines.ExecutorDispatcher;

import internal.LimitedDispatcher;
import internal.SystemProps;

public final class IoDispatcher extends ExecutorDispatcher implements Executor {
    public static final IoDispatcher instance;

    public static final Dispatcher delegate;

    @Override
    public final void dispatch(ExecutionContext context, Runnable block) {
        delegate.dispatch(context, block);
    }

    @Override
    public final void execute(Runnable command) {
        dispatch(EmptyContext.instance, command);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }

    @Override
    public final void close() {
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO".toString());
    }

    static {
        final IoDispatcher dispatcherInstance = new IoDispatcher();
        instance = dispatcherInstance;
        final DefaultDispatcher unlimited = DefaultDispatcher.instance;
        Dispatcher dispatcher = unlimited;
        int processors = SystemProps.processorCount;
        // The property's default is the larger of 64 and the processor count, so 8 processors give
        // 64 and 96 processors give 96.
        int parallelism = MiscUtils.systemProp("kotlinx.coroutines.io.parallelism", 64 >= processors ? 64 : processors, 0, 0, 12);
        Parallelism.check(parallelism);
        // only wrap in a limited dispatcher when the limit is below the pool maximum
        if (parallelism < Tasks.maxPoolSize) {
            Parallelism.check(parallelism);
            dispatcher = new LimitedDispatcher(unlimited, parallelism);
        }
        // When parallelism is at or above Tasks.maxPoolSize, no wrapper is made and work goes
        // straight to DefaultDispatcher.
        delegate = dispatcher;
    }
}
