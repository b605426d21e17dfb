package app.tracing;

import app.common.ContextKey;

public abstract class SpanKeys{

    /**
     * A single shared key instance, created once when the class loads.
     */
    public static final ContextKey spanKey = new ContextKey("opencensus-trace-span-key", 18);

}
