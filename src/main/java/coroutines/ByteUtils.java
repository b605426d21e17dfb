package coroutines;

public abstract class ByteUtils {

    /**
     * The object's identity hash in hex, as debug strings show it.
     */
    public static String addressOf(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }
}
