package io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Frame being read: a DataInput over bytes up to length, read from pos. rewind returns to markPos.
 */
public final class FrameBuffer extends DataInputStream {
    public byte[] bytes = new byte[0];
    public int length = 0;
    public int pos = 0;
    public int markPos = 0;

    public FrameBuffer() {
        super(null);
        this.in = new InputStream() {
            @Override
            public int read() {
                return pos < length && pos < bytes.length ? bytes[pos++] & 0xFF : -1;
            }
        };
    }

    public final void advance(int count) {
        pos += count;
    }

    public final void rewind() {
        pos = markPos;
    }

    // Reads data anew from its start, up to length.
    public final void load(int length, byte[] data) {
        this.bytes = data;
        this.length = length;
        this.pos = 0;
        this.markPos = 0;
    }
}
