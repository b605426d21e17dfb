/*
 * Holds one gRPC Context key, named for the trace span.
 */
package app.tracing;

import io.grpc.Context;

public abstract class SpanKeys{

    public static final Context.Key spanKey = Context.key("opencensus-trace-span-key");

}
