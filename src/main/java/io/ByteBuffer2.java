package io;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Frame being built: a DataOutput that writes into bytes, with length the count written so far.
 * Setting length to 0 starts a new frame.
 */
public final class ByteBuffer2 extends DataOutputStream {
    public final byte[] bytes;
    public int length = 0;

    public ByteBuffer2(int size) {
        super(null);
        this.bytes = new byte[size];
        this.out = new OutputStream() {
            @Override
            public void write(int b) {
                bytes[length++] = (byte) b;
            }
        };
    }

    public final byte[] toByteArray() {
        return Arrays.copyOf(bytes, length);
    }
}
