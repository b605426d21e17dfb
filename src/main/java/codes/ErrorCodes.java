package codes;

/**
 * R8 stored each constant of the enums it unboxed as its ordinal plus one; this turns such a
 * stored value back into the ordinal.
 */
public final class ErrorCodes {

    public static int ordinal(int value) {
        return value - 1;
    }
}
