/*
 * Mutable serial line settings: the no-argument constructor fills defaults (baud rate 38400),
 * while the int constructor leaves every field at zero.
 */
package app.data;

public final class LineConfig {
    public int baudRate;
    public int dataBits;
    public int parity;
    public int stopBits;

    public LineConfig() {
        baudRate = 38400;
        dataBits = 3;
        parity = 0;
        stopBits = 0;
    }

    // leaves every field at zero
    public LineConfig(int ignored) {
    }
}
