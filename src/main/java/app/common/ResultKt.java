/*
 * Extracts the exception from a result that may be a Failure.
 */
package app.common;

import java.io.Serializable;

public abstract class ResultKt
        implements Serializable {
    /**
     * Any non-Failure value, including null, yields null.
     */
    public static final Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }

}
