/*
 * Packs booleans into bytes, eight per byte, with position p stored at bit p % 8 of byte p / 8.
 * get and set find a bit through byteIndex and bitOffset, which share one bounds check, and
 * toString prints the bits in groups of eight.
 */
package io.modbus;

public final class BitArray {

    public final byte[] bits;
    public int size;

    public BitArray(int size) {
        this.size = size;
        int slack = 0;
        if (size % 8 > 0) {
            slack = 1;
        }
        // Rounds up to whole bytes: size 10 gives 10 / 8 = 1 plus 1 slack byte, so 2 bytes, and
        // size 0 gives an empty array on which every access throws.
        bits = new byte[size / 8 + slack];
    }

    public final int bitOffset(final int position) {
        // The bound is the byte capacity rather than size, so with size 10 positions 10 to 15 also
        // pass.
        if (position < 0 || position >= bits.length * 8) {
            throw new IndexOutOfBoundsException();
        }
        return position % 8;
    }

    public final int byteIndex(final int position) {
        if (position < 0 || position >= bits.length * 8) {
            throw new IndexOutOfBoundsException();
        }
        return position / 8;
    }

    public final boolean get(final int position) {
        final byte b = bits[byteIndex(position)];
        return (b & (1 << bitOffset(position))) != 0;
    }

    public final void set(final int position, final boolean val) {
        final int b = byteIndex(position);
        final int m = 1 << bitOffset(position);
        // Clears the target bit with ~m and then ORs in the new value; position 10 touches byte 1
        // with mask 4 and leaves the other seven bits as they were.
        bits[b] = ((byte) ((bits[b] & ~m) | (((val ? 1 : 0) & 1) << bitOffset(position))));
    }

    @Override
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size;) {
            final byte b = bits[byteIndex(i)];
            final int m = 1 << bitOffset(i);
            sb.append(((b & m) == 0) ? '0' : '1');
            // A space follows every eighth bit, so size 10 prints eight digits, a space, then two
            // digits.
            if (++i % 8 == 0) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
