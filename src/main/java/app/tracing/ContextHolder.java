package app.tracing;

import io.grpc.Context;

/**
 * Wraps one Context, and the reference cannot change after construction.
 */
public final class ContextHolder {

    public final Context context;
    public ContextHolder(Context s){

        context = s;
    }

}
