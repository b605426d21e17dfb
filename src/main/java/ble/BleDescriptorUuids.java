package ble;

import java.util.UUID;

/**
 * CLIENT_CONFIG is the standard Client Characteristic Configuration descriptor (0x2902), written
 * to switch a characteristic's notifications or indications on.
 */
public final class BleDescriptorUuids {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
