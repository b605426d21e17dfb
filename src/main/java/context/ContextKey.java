package context;

import java.nio.ByteBuffer;

import app.data.UsbSerialPort3;

/**
 * The 9-byte register write that UsbSerialPort3 sends with request 128: address type, data type,
 * count, a big-endian address, a bit mask, and at offset 8 the value to write under that mask.
 */
public final class ContextKey {
    public final UsbSerialPort3 port;
    public final ByteBuffer buffer = ByteBuffer.allocate(9);

    public ContextKey(UsbSerialPort3 port) {
        this.port = port;
    }

    public final void setMode(byte mode) {
        this.buffer.put(8, mode);
    }
}
