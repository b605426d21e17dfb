package app.common;

/**
 * A value computed on first use; implemented by AtomicLazy, SynchronizedLazy and UnsafeLazy.
 */
public interface Lazy {
    Object getValue();
}
