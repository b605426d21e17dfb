package app.data;

/**
 * Modem line state passed to setControlLines. Every field starts at 0.
 */
public final class SerialStatus {
    public int dtr = 0;
    public int rts = 0;
    public int lines = 0;
}
