/*
 * Chooses a ContextManager once, when the class loads, and exposes the current thread's trace
 * context. It tries to build the OpenTelemetry shim's manager by reflection and falls back to a
 * plain ContextManager when that class cannot be found. currentContext reads the thread-local
 * context and wraps it in a new ContextHolder on each call.
 */
package app.tracing;

import java.util.logging.Level;
import java.util.logging.Logger;

import app.context.ContextStorage;
import app.context.TraceContext;

import app.util.ByteUtils;

public abstract class ContextManagers {
    public static final Logger logger = Logger.getLogger(ContextManagers.class.getName());
    public static final ContextManager manager;


    static {
        ContextManager contextManager;

        // Look for the full ContextManager implementation
        ClassLoader classLoader = ContextManager.class.getClassLoader();
        try {
            // Passing true makes Class.forName initialize the loaded class, so its static setup
            // runs before the instance is created.
            contextManager = (ContextManager) ByteUtils.createInstance(
                    Class.forName("io.opentelemetry.opencensusshim.OpenTelemetryContextManager", true, classLoader),
                    ContextManager.class);
        } catch (ClassNotFoundException e) {
            logger.log(
                    Level.FINE,
                    "Couldn't load full implementation for OpenTelemetry context manager, now loading original implementation.",
                    e);
            contextManager = new ContextManager();
        }
        manager = contextManager;
    }

    public static  ContextHolder currentContext() {
        TraceContext context = (TraceContext) ContextStorage.localContext.get();
        // fall back to the root context when none is attached to this thread
        if (context == null) {
            context = TraceContext.ROOT;
        }
        return new ContextHolder(context);
    }


}
