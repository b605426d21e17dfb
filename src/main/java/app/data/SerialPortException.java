/*
 * Checked exception tagged with a UsbSerialError; both constructors set its message to that
 * error's text.
 */
package app.data;

public final class SerialPortException extends Exception {
    /**
     * The Unsuccessful default is always replaced by a constructor argument.
     */
    public UsbSerialError error = UsbSerialError.Unsuccessful;

    public SerialPortException(UsbSerialError usbSerialError) {
        super(usbSerialError.message);
        this.error = usbSerialError;
    }

    public SerialPortException(UsbSerialError usbSerialError, String detail) {
        super(usbSerialError.message);
        this.error = usbSerialError;
        new String(detail);
    }
}
