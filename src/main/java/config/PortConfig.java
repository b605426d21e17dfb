package config;

import java.nio.ByteBuffer;

import app.data.UsbSerialPort3;

/**
 * The 10-byte UART configuration that UsbSerialPort3 sends with request 5: baud divisor and flags
 * as big-endian shorts at 0 and 2, then data bits, parity and stop bits at 4 to 6, the XON and
 * XOFF characters at 7 and 8, and the UART mode at 9.
 */
public final class PortConfig {
    public final UsbSerialPort3 port;
    public final ByteBuffer buffer = ByteBuffer.allocate(10);
    public int baudRate;

    public PortConfig(UsbSerialPort3 port) {
        this.port = port;
    }

    /**
     * Keeps the rate for getBaudRate and stores the UART divisor, 923077 / rate rounded, so 38400
     * gives 24.
     */
    public final void setBaudRate(int rate) {
        this.baudRate = rate;
        this.buffer.putShort(0, (short) ((923077 + rate / 2) / rate));
    }

    public final void setFlags(int flags) {
        this.buffer.putShort(2, (short) flags);
    }

    // 0 to 3 stand for 5 to 8 data bits.
    public final void setDataBits(byte dataBits) {
        this.buffer.put(4, dataBits);
    }

    public final void setParity(byte parity) {
        this.buffer.put(5, parity);
    }

    public final void setStopBits(byte stopBits) {
        this.buffer.put(6, stopBits);
    }
}
