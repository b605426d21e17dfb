/*
 * Holds the state of one BLE link to a serial module and turns Android's scan and GATT callbacks
 * into calls on the activity's BleCallbacks and on a FrameCodec scan listener. The activity fills
 * the manager, adapter and scanner, connects with gattCallback and scans with scanCallback. The
 * callbacks then move the flags: a connect sets connected and starts service discovery, a
 * successful discovery stores the services and sets ready, and a disconnect clears both. Reads,
 * notifications and failed writes are passed straight on.
 */
package ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The monitor's BLE link. The activity opens the gatt and starts scans with the fields held here;
 * the scan and gatt callbacks report to the scan listener and to the activity's BleCallbacks.
 * bluetoothManager, adapter and scanner stay null until the activity fills them.
 */
public final class BleConnection {
    public final Activity activity;
    public final BleCallbacks callbacks;
    public final FrameCodec scanListener;
    public BluetoothManager bluetoothManager = null;
    public BluetoothAdapter adapter = null;
    /**
     * Taken once at construction, unlike adapter, so isAvailable can answer before the activity
     * fills adapter.
     */
    public final BluetoothAdapter defaultAdapter;
    public BluetoothLeScanner scanner = null;
    public BluetoothDevice device = null;
    public String address = "";
    public BluetoothGatt gatt = null;
    public BluetoothGattService serviceCache = null;
    public BluetoothGattCharacteristic characteristicCache = null;
    /**
     * Starts empty and is replaced only by a successful discovery, so a read before discovery
     * gives an empty list rather than null.
     */
    public List<BluetoothGattService> services = new ArrayList<>();
    public boolean connected = false;
    public boolean connecting = false;
    // true once the services of the connected device are known
    public boolean ready = false;

    /**
     * Each scan result goes to the scan listener with its signal strength and advertisement bytes.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record passes null, so FrameCodec implementations must
            // accept a null record.
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            scanListener.onDeviceScanned(result.getDevice(), result.getRssi(), record);
        }
    };

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // Every new state, including connecting and disconnecting, reaches onStateChanged
            // before any flag changes; only connected and disconnected move the flags.
            callbacks.onStateChanged(newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnected(true);
                callbacks.onConnected();
                // Discovery is started after onConnected has run, and its result arrives later in
                // onServicesDiscovered, so ready is not yet set when onConnected is called.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Runs before onConnectionFailed and also clears ready, so that callback sees both
                // flags false.
                setConnected(false);
                callbacks.onConnectionFailed();
                Log.i("BleWrapper", "uiDeviceDisconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            // A failed discovery changes nothing and calls nothing, so the activity gets no
            // onBleUpdate.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                services = bluetoothGatt.getServices();
                ready = true;
                callbacks.onBleUpdate();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is dropped with no callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callbacks.onDataReceived(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            callbacks.onCharacteristicChanged(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful write reports nothing; a failure with status 133 on 0xFFE1 gives
            // "Writing to 0000ffe1-0000-1000-8000-00805f9b34fb failed with status 133".
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callbacks.onWriteFailed("Writing to " + characteristic.getUuid() + " failed with status " + status);
            }
        }
    };

    /**
     * The activity must implement BleCallbacks.
     */
    public BleConnection(Activity activity, FrameCodec scanListener) {
        this.activity = activity;
        // The cast throws ClassCastException when the activity does not implement BleCallbacks;
        // activity and callbacks are then the same object.
        this.callbacks = (BleCallbacks) activity;
        this.scanListener = scanListener;
        this.defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    // true when the device has Bluetooth LE
    public final boolean isSupported() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public final boolean isAvailable() {
        // Tells only that the phone has an adapter and the LE feature, not that Bluetooth is on.
        return defaultAdapter != null && isSupported();
    }

    public final boolean isEnabled() {
        // False until the activity fills adapter, even when Bluetooth is on.
        return adapter != null && adapter.isEnabled();
    }

    public final boolean isConnected() {
        return connected;
    }

    // Services found for an earlier connection no longer count once the link goes down.
    public final void setConnected(boolean connected) {
        // Setting true leaves ready as it is; only onServicesDiscovered sets it.
        this.connected = connected;
        if (!connected) {
            ready = false;
        }
    }

    public final void stopScan() {
        // Does nothing when scanner or adapter is not filled or the adapter is off; Android stops
        // only the scan started with this same scanCallback.
        if (scanner != null && adapter != null && adapter.isEnabled()) {
            scanner.stopScan(scanCallback);
        }
    }
}
