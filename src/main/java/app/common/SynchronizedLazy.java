package app.common;

import codec.FrameCodec;
import function.NoArgFunction;

import java.io.Serializable;

public final class SynchronizedLazy
        implements Lazy, Serializable {
    public NoArgFunction initializer;
    public volatile Object value;
    public final Object lock;

    public SynchronizedLazy(NoArgFunction initializer) {

        this.initializer = initializer;
        this.value = FrameCodec.UNINITIALIZED;
        // Locks on the instance itself, so outside code synchronizing on this object contends with
        // initialization.
        this.lock = this;
    }

    @Override
    public final Object getValue() {
        Object current = this.value;
        FrameCodec uninitialized = FrameCodec.UNINITIALIZED;
        if (current != uninitialized) {
            return current;
        }
        Object result;
        synchronized (this.lock) {
            result = this.value;
            // Re-checked under the lock so the initializer runs at most once. If it throws, value
            // stays uninitialized and the next call retries.
            if (result == uninitialized) {
                NoArgFunction initFunction = this.initializer;
                Precondition.checkNotNull(initFunction);
                result = initFunction.invoke();
                this.value = result;
                // Released after use. It is only read or written under the lock.
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        return this.value != FrameCodec.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
