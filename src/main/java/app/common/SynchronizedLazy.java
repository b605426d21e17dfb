/*
 * Lazily computes a value once under a monitor, using double-checked locking on the volatile value
 * field, which starts as the UNINITIALIZED sentinel. Readers that see a set value skip the lock.
 * Others synchronize, re-check, run the initializer, store the result and drop the initializer.
 */
package app.common;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class SynchronizedLazy
        implements Lazy, Serializable {
    public Function0 initializer;
    public volatile Object value;
    public final Object lock;

    public SynchronizedLazy(Function0 initializer) {

        this.initializer = initializer;
        this.value = UninitializedValue.UNINITIALIZED;
        // Locks on this instance, so outside code that synchronizes on the same object contends
        // with initialization.
        this.lock = this;
    }

    @Override
    public final Object getValue() {
        Object current = this.value;
        UninitializedValue uninitialized = UninitializedValue.UNINITIALIZED;
        if (current != uninitialized) {
            return current;
        }
        Object result;
        synchronized (this.lock) {
            // Re-read inside the lock because another thread may have finished initialization
            // between the first check and acquiring the monitor.
            result = this.value;
            if (result == uninitialized) {
                Function0 initFunction = this.initializer;
                // If the initializer throws, value stays UNINITIALIZED and a later call retries.
                Intrinsics.checkNotNull(initFunction);
                result = initFunction.invoke();
                // The value is stored before the initializer is cleared, so a thread that passes
                // the re-check never reads a null initializer.
                this.value = result;
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        return this.value != UninitializedValue.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
