/*
 * Lazily computes a value on the first getValue with no locking or volatile access, so concurrent
 * callers may each run the initializer and may see stale fields.
 */
package app.common;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class UnsafeLazy
        implements Lazy, Serializable {
    public Function0 initializer;
    public Object value;

    public UnsafeLazy(Function0 initializer) {

        this.initializer = initializer;
        this.value = UninitializedValue.UNINITIALIZED;
    }

    @Override
    public final Object getValue() {
        if (this.value == UninitializedValue.UNINITIALIZED) {
            Function0 initFunction = this.initializer;
            Intrinsics.checkNotNull(initFunction);
            this.value = initFunction.invoke();
            // The initializer is dropped only after it succeeds; if it throws, value remains
            // UNINITIALIZED and the next call runs it again.
            this.initializer = null;
        }

        return this.value;
    }

    @Override
    public final String toString() {
        // Checks the sentinel first, so printing never triggers initialization.
        return this.value != UninitializedValue.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
