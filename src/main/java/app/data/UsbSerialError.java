/*
 * Failure kinds for the USB serial layer, each with a fixed human-readable message.
 * SerialPortException uses that text as its exception message, and callers branch on the constant.
 */
package app.data;

public enum UsbSerialError {
    InvalidModemStatus("Modem status is not accessable in related flow control mode"),
    PortReopened("The port is reopened or not be closed properly"),
    PortIsNotOpened("This port is not opened"),
    ReadOverflow("The read buffer is overflow"),
    UsbEnumFailed("The error happened when enumerating USB device"),
    UsbNotReady("The USB connection is not available"),
    UsbRequestFailed("Failed to send USB request"),
    UsbOpenFailed("Usb device open failed"),
    UsbNoPermission("Has no USB permission"),
    InvalidResource("The required resource is not available"),
    InvalidParameter("The parameter is invalid"),
    NotSupported("This function is not supported by this model"),
    Unsuccessful("An implicit exception from underlayer");

    public final String message;

    UsbSerialError(String message) {
        this.message = new String(message);
    }
}
