/*
 * Port for a USB device the app holds no permission for. Every operation except getDevice fails
 * with a SerialPortException carrying UsbNoPermission, and the port is marked not open.
 * getBaudRate and setBaudRate cannot declare the checked exception, so they route it through
 * sneakyThrow. Callers therefore see the same error whichever method they call. The device stays
 * reachable through getDevice.
 */
package app.data;

import android.hardware.usb.UsbDevice;

public final class NoPermissionUsbPort extends UsbSerialPort2 {
    /**
     * Kept apart from the inherited device field, which stays null here; getDevice returns this
     * one.
     */
    public final UsbDevice targetDevice;

    public NoPermissionUsbPort(UsbDevice usbDevice) {
        this.targetDevice = usbDevice;
        // Overrides the base class default of true, so code checking the flag treats this port as
        // closed.
        open = false;
    }

    @Override // app.data.UsbSerialPort2
    public final void open() throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    @Override // app.data.UsbSerialPort2
    public final void close() throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    @Override // app.data.UsbSerialPort2
    public final int getBaudRate() {
        try {
            throw new SerialPortException(UsbSerialError.UsbNoPermission);
        } catch (Throwable thrown) {
            // getBaudRate and setBaudRate do not declare SerialPortException, so it escapes
            // unchecked and the compiler does not make callers catch it.
            throw sneakyThrow(thrown);
        }
    }

    @Override // app.data.UsbSerialPort2
    public final UsbDevice getDevice() {
        // The only method that returns normally, so callers can still tell which device lacks
        // permission.
        return this.targetDevice;
    }

    @Override // app.data.UsbSerialPort2
    public final int getDeviceId() throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    @Override // app.data.UsbSerialPort2
    public final void setBaudRate(int mode) {
        try {
            throw new SerialPortException(UsbSerialError.UsbNoPermission);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override // app.data.UsbSerialPort2
    public final void setLineConfig(LineConfig lineConfig) throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    @Override // app.data.UsbSerialPort2
    public final int write(int size, byte[] data) throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    @Override // app.data.UsbSerialPort2
    public final int read(byte[] buffer, int size) throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    @Override // app.data.UsbSerialPort2
    public final void purge() throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    @Override // app.data.UsbSerialPort2
    public final void setControlLines(SerialStatus serialStatus) throws SerialPortException {
        throw new SerialPortException(UsbSerialError.UsbNoPermission);
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
