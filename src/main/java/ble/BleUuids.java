package ble;

import java.util.UUID;

/**
 * Service ids of the BLE serial modules the monitor connects to. The code keeps no values of its
 * own; these are those of the "HMSoft" serial modules that its device-name filter picks, which
 * carry the serial link in one service, 0xFFE0, so every name holds that id.
 */
public final class BleUuids {
    public static final UUID UART_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UART_SERVICE_UUID_2 = UART_SERVICE_UUID;
    public static final UUID NOTIFY_SERVICE = UART_SERVICE_UUID;
    public static final UUID DATA_SERVICE = UART_SERVICE_UUID;
}
