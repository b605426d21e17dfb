package app.serial;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of a BLE serial link (SerialSocket) and of a device scan.
 */
public interface SerialListener {
    void onSerialRead(byte[] data);

    void onLogMessage(String message);

    void onSerialConnect();

    void onServicesDiscovered();

    // a BluetoothProfile connection state
    void onStateChanged(int state);

    void onSerialDisconnect();

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onScanComplete();

    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
}
