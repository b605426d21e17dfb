/*
 * Firmware piece that exposes its bytes and a declared size, which MoxaModel sums and
 * concatenates.
 */
package app.data;

public interface FirmwareSegment {
    byte[] getContent();

    int getSize();
}
