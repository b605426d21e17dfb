package app.common;

import codec.FrameCodec;
import factory.ValueFactory;
import function.NoArgFunction;

import java.io.Serializable;

/**
 * No synchronization: concurrent first calls can each run the initializer, or find it already
 * cleared.
 */
public final class UnsafeLazy
        implements Lazy, Serializable {
    public NoArgFunction initializer;
    public Object value;

    public UnsafeLazy(ValueFactory initializer) {

        this.initializer = initializer;
        this.value = FrameCodec.UNINITIALIZED;
    }

    @Override
    public final Object getValue() {
        if (this.value == FrameCodec.UNINITIALIZED) {
            NoArgFunction initFunction = this.initializer;
            Precondition.checkNotNull(initFunction);
            // If invoke throws, value stays uninitialized and the initializer is kept, so the next
            // call retries.
            this.value = initFunction.invoke();
            this.initializer = null;
        }

        return this.value;
    }

    @Override
    public final String toString() {
        return this.value != FrameCodec.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
