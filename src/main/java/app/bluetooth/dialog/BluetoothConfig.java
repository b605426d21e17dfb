/*
 * Declares a zero default constant and parses a UUID at class load without keeping it.
 */
package app.bluetooth.dialog;

import java.util.UUID;

public abstract class BluetoothConfig {
    public static final int DEFAULT_VALUE = 0;

    static {
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }
}
