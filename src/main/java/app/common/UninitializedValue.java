package app.common;

/**
 * Marks a lazy value that is not computed yet (kotlin's own marker, UNINITIALIZED_VALUE, is
 * internal).
 */
public final class UninitializedValue {
    public static final UninitializedValue UNINITIALIZED = new UninitializedValue();
}
