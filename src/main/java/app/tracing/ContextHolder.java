package app.tracing;

import app.context.TraceContext;

/**
 * Wraps one TraceContext, and the reference cannot change after construction.
 */
public final class ContextHolder {

    public final TraceContext context;
    public ContextHolder(TraceContext s){

        context = s;
    }

}
