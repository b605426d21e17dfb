package codec;

/**
 * The one registry object the poller touches before it picks a serial frame encoding.
 */
public final class CodecRegistry {
    public static final CodecRegistry INSTANCE = new CodecRegistry();
}
