/*
 * Abstract contract for a USB serial port: open, close, read, write, purge, line and control-line
 * settings, and device identity. Subclasses such as NoPermissionUsbPort supply the behavior. The
 * class also acts as a Comparator that orders Integers by their natural order.
 */
package app.data;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Comparator;

public abstract class UsbSerialPort2 implements Comparator<Integer> {
    public UsbDevice device = null;
    public UsbManager usbManager = null;
    /**
     * Starts true; NoPermissionUsbPort clears it.
     */
    public boolean open = true;

    public abstract void close() throws SerialPortException;

    public abstract int getBaudRate();

    public abstract UsbDevice getDevice();

    public abstract int getDeviceId() throws SerialPortException;

    public abstract void open() throws SerialPortException;

    public abstract void purge() throws SerialPortException;

    @Override // java.util.Comparator
    public final int compare(Integer first, Integer second) {
        return first.compareTo(second);
    }

    public abstract int read(byte[] buffer, int size) throws SerialPortException;

    public abstract void setLineConfig(LineConfig lineConfig) throws SerialPortException;

    public abstract void setBaudRate(int mode);

    /**
     * The argument order differs from read: size comes first here and last in read.
     */
    public abstract int write(int size, byte[] data) throws SerialPortException;

    public abstract void setControlLines(SerialStatus serialStatus) throws SerialPortException;
}
