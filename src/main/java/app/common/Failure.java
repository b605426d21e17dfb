package app.common;

import java.io.Serializable;

public final class Failure
        implements Serializable {
    public final Throwable exception;

    /**
     * Equality and hash delegate to the Throwable, which by default compares by identity.
     */
    public Failure(Throwable exception) {
        Precondition.checkParameter(exception, "exception");
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof Failure && Precondition.areEqual(this.exception, ((Failure) other).exception);
    }

    @Override
    public final int hashCode() {
        return this.exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.exception + ')';
    }
}
