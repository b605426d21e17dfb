/*
 * Reacts to serial events for a DevicesFragment. A connection shows a toast and each scanned
 * device is recorded; every other event is ignored.
 */
package app.terminal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.appcompat.app.x0_2;

import app.serial.SerialListener;
import com.Syrotor.ui.terminal.DevicesFragment;

/// Serial listener adapter
public final class SerialListenerAdapter implements SerialListener {
    public final DevicesFragment fragment;

    public SerialListenerAdapter(DevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSerialRead(byte[] data) {
    }

    @Override
    public final void onLogMessage(String s) {
    }

    @Override
    public final void onSerialConnect() {
        this.fragment.showToast("uiDeviceConnected", false);
    }

    @Override
    public final void onServicesDiscovered() {
    }

    @Override
    public final void onStateChanged(int i) {
    }

    @Override
    public final void onSerialDisconnect() {
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
    }

    @Override
    public final void onScanComplete() {
    }

    @Override
    public final void onDeviceScanned(BluetoothDevice device, int i, byte[] scanRecord) {
        DevicesFragment fragment = this.fragment;
        // Each scan result sets scanning, and the device is added to pendingDevices even when the
        // fragment has no activity.
        fragment.scanning.set(true);
        
        fragment.pendingDevices.add(device);
        
        // The UI-thread work is posted only while an activity is attached.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new x0_2(9, this, device));
        }
    }
}
