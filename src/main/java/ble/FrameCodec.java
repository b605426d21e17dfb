package ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the devices that a BleConnection scan finds, with their signal strength and
 * advertisement.
 */
public abstract class FrameCodec {
    public abstract void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
}
