/*
 * Passes each device reported by the FrameCodec BLE scan, with its int argument, to ModbusMonitor,
 * then logs the device address.
 */
package app.modbus2;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import ble.FrameCodec;
import com.Syrotor.Hubble.ModbusMonitor;

public final class BleScanCallback extends FrameCodec {
    public final ModbusMonitor monitor;

    public BleScanCallback(ModbusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onDeviceScanned(BluetoothDevice device, int i, byte[] data) {
        monitor.onDeviceFound(device, i);
        Log.i("BLE Foundxx ", device.getAddress());
    }
}
