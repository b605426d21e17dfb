package ble;

import java.util.UUID;

/**
 * Characteristic ids of the BLE serial modules ("HMSoft", see BleUuids): their one characteristic,
 * 0xFFE1, takes writes and sends notifications.
 */
public final class BleCharacteristicUuids {
    public static final UUID NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID READ = NOTIFY;
    public static final UUID WRITE = NOTIFY;
}
