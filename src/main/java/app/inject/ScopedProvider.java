/*
 * Wraps a Provider so that its first get() result is cached and returned on later calls, using
 * double-checked locking on the volatile instance field with UNINITIALIZED as the not-yet-set
 * marker.
 */
package app.inject;

import javax.inject.Provider;

public final class ScopedProvider implements Provider {
    public static final Object UNINITIALIZED = new Object();
    public volatile Provider provider;
    public volatile Object instance = UNINITIALIZED;

    public ScopedProvider(Provider factory) {
        this.provider = factory;
    }

    @Override
    public final Object get() {
        Object result = this.instance;
        Object uninitialized = UNINITIALIZED;
        if (result == uninitialized) {
            synchronized (this) {
                Object current = this.instance;
                result = current;
                if (current == uninitialized) {
                    result = this.provider.get();
                    current = this.instance;
                    boolean alreadySet;
                    if (current != uninitialized) {
                        alreadySet = true;
                    } else {
                        alreadySet = false;
                    }
                    // If provider.get() reentered this method and stored a value, a different
                    // second result is rejected; an identical one is accepted.
                    if (alreadySet && current != result)
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + current + " & " + result + ". This is likely due to a circular dependency.");
                    this.instance = result;
                    // Dropping the factory lets it be collected; it is not called again because
                    // instance is no longer UNINITIALIZED.
                    this.provider = null;
                }
            }
        }
        return result;
    }
}
