package options;

/**
 * The choices offered for a device's RS485 settings. The index picked is what is sent to the
 * device (ModbusDialogClickListener 22 and 25).
 */
public final class SerialOptions {
    public static final String[] baudRates = {"9600", "19200", "38400", "57600", "115200"};
    public static final String[] parities = {"None", "Even", "Odd"};
}
