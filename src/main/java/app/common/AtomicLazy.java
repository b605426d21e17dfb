/*
 * Lazily computes a value from a supplied function and publishes it with a compare-and-set on the
 * volatile field d, which starts as the UNINITIALIZED sentinel. Several threads may run the
 * initializer at the same time, but only the first result stored in d is kept and returned to
 * every caller. The initializer is then dropped.
 */
package app.common;

import kotlin.jvm.functions.Function0;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicLazy
        implements Lazy, Serializable {
    // Updates the field "d" by name
    public static final AtomicReferenceFieldUpdater valueUpdater = AtomicReferenceFieldUpdater.newUpdater(AtomicLazy.class, Object.class, "d");
    public volatile Function0 initializer;
    public volatile Object d;

    public AtomicLazy(Function0 initializer) {
        this.initializer = initializer;
        this.d = UninitializedValue.UNINITIALIZED;
    }

    @Override
    public final Object getValue() {
        Object current = this.d;
        UninitializedValue uninitialized = UninitializedValue.UNINITIALIZED;
        if (current != uninitialized) {
            return current;
        }
        Function0 initFunction = this.initializer;
        if (initFunction != null) {
            // This runs outside any lock, so concurrent callers may each invoke the initializer;
            // the loop below decides whose result wins.
            Object newValue = initFunction.invoke();
            while (true) {
                if (valueUpdater.compareAndSet(this, uninitialized, newValue)) {
                    this.initializer = null;
                    return newValue;
                }
                // A failed CAS while d already holds a value means another thread won, so fall
                // through and return its value.
                if (valueUpdater.get(this) != uninitialized) {
                    break;
                }
            }
        }
        // Reached when the initializer was already null, which happens only after a successful CAS
        // has stored d, or after another thread won.
        return this.d;
    }

    @Override
    public final String toString() {
        return this.d != UninitializedValue.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
