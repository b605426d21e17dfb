package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events that BleConnection reports to its activity.
 */
public interface BleCallbacks {
    void onConnected();

    // bytes read from a characteristic
    void onDataReceived(byte[] data);

    // a notification or indication
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    void onConnectionFailed();

    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onReconnect();

    // a BluetoothProfile connection state
    void onStateChanged(int state);

    // services discovered
    void onBleUpdate();

    void onWriteFailed(String message);
}
