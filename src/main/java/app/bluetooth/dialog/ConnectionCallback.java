package app.bluetooth.dialog;

import app.modbus2.SerialChipType;

/**
 * Callback interface for connection operations.
 */
public interface ConnectionCallback {
    /**
     * Called when a device is selected from the device list.
     */
    void onDeviceSelected(SerialChipType serialType, String address, String name);

    void onDismissRequested();
}
