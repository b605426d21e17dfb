package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Stand-in for usb-serial-for-android's UsbSerialPort (not served by any registry here): one
 * serial port of a USB device, opened on a UsbDeviceConnection.
 */
public interface UsbSerialPort {
    int DATABITS_5 = 5;
    int DATABITS_6 = 6;
    int DATABITS_7 = 7;
    int DATABITS_8 = 8;

    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;

    int STOPBITS_1 = 1;
    int STOPBITS_2 = 2;
    int STOPBITS_1_5 = 3;

    enum ControlLine { RTS, CTS, DTR, DSR, CD, RI }

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Returns the count of bytes read into dest, 0 when none arrived within timeout ms.
     */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    EnumSet<ControlLine> getControlLines() throws IOException;

    EnumSet<ControlLine> getSupportedControlLines() throws IOException;
}
