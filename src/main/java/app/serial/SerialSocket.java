/*
 * Drives the BLE setup as a chain of gatt callbacks: connect opens the gatt, a connected state
 * starts service discovery, discovery enables notifications and writes the client config
 * descriptor, and the descriptor write marks the link connected. canceled, set by disconnect,
 * makes every callback a no-op afterwards. The listener is read by both the caller's thread and
 * the gatt callbacks, and writeBuffer guards writePending and the queue.
 */
package app.serial;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import ble.BleCharacteristicUuids;
import ble.BleDescriptorUuids;
import ble.BleUuids;

/**
 * Serial link over the UART service of a BLE module (ids in ble.BleUuids). connect opens the gatt;
 * once the services are found and notifications of the read characteristic are switched on, the
 * link counts as connected. Writers queue chunks of payloadSize bytes in writeBuffer, which is
 * also the lock; each finished write sends the next chunk. Notifications go to the listener.
 */
public final class SerialSocket extends BluetoothGattCallback {
    public final Context context;
    public final BluetoothDevice device;
    public SerialListener listener;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public final ArrayList<byte[]> writeBuffer = new ArrayList<>();
    public boolean writePending;
    public boolean canceled;
    public boolean connected;
    // Bytes per write: the default ATT payload.
    public int payloadSize = 20;
    public final Delegate delegate = new Delegate();

    public SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * Throws while a gatt is still held, so a socket must be disconnected before connect is called
     * again; autoConnect false asks for a direct connection over the LE transport.
     */
    public final void connect(SerialListener listener) throws IOException {
        if (connected || gatt != null) {
            throw new IOException("already connected");
        }
        // Reset so the callbacks of the new gatt are handled after an earlier disconnect.
        canceled = false;
        this.listener = listener;
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            throw new IOException("connectGatt failed");
        }
    }

    /**
     * Clearing the listener and setting canceled first means callbacks that arrive during teardown
     * are ignored; the null check on gatt lets this run twice.
     */
    public final void disconnect() {
        listener = null;
        canceled = true;
        synchronized (writeBuffer) {
            writePending = false;
            writeBuffer.clear();
        }
        readCharacteristic = null;
        writeCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connected = false;
    }

    /**
     * Tells writers whether the gatt is free: writes may start once the notification setup has
     * finished, because the gatt runs one operation at a time.
     */
    public final class Delegate {
        /**
         * True only between a successful notification setup in onDescriptorWrite and disconnect.
         */
        public final boolean canWrite() {
            return connected;
        }
    }

    // Drops pending writes and reports the link as lost.
    public final void onSerialIoError(Exception e) {
        // Leaves gatt, connected and the characteristics as they are; only the queue and the
        // pending flag are reset.
        synchronized (writeBuffer) {
            writePending = false;
            writeBuffer.clear();
        }
        // Copied to a local so a disconnect on another thread that nulls the field cannot strike
        // between the check and the calls.
        SerialListener serialListener = listener;
        if (serialListener != null) {
            serialListener.onLogMessage(e.getMessage());
            serialListener.onSerialDisconnect();
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        if (canceled) {
            return;
        }
        SerialListener serialListener = listener;
        if (serialListener != null) {
            serialListener.onStateChanged(newState);
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // discoverServices returning false means discovery never started, so
            // onServicesDiscovered would not follow.
            if (!bluetoothGatt.discoverServices()) {
                onSerialIoError(new IOException("discoverServices failed"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            onSerialIoError(new IOException("gatt disconnected, status " + status));
        }
    }

    /**
     * Takes the UART characteristics and asks for notifications of the read characteristic.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        if (canceled) {
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(BleUuids.UART_SERVICE_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            onSerialIoError(new IOException("no serial service found"));
            return;
        }
        // The listener hears of discovery before the characteristics are checked, so it may get
        // this and then a disconnect.
        if (listener != null) {
            listener.onServicesDiscovered();
        }
        readCharacteristic = service.getCharacteristic(BleCharacteristicUuids.NOTIFY);
        writeCharacteristic = service.getCharacteristic(BleCharacteristicUuids.WRITE);
        if (readCharacteristic == null || writeCharacteristic == null) {
            onSerialIoError(new IOException("no serial characteristics found"));
            return;
        }
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(BleDescriptorUuids.CLIENT_CONFIG);
        // setCharacteristicNotification only enables delivery on this side; the device sends
        // notifications once the client config descriptor holds ENABLE_NOTIFICATION_VALUE.
        if (!bluetoothGatt.setCharacteristicNotification(readCharacteristic, true) || descriptor == null) {
            onSerialIoError(new IOException("no notifications for the read characteristic"));
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The write completes asynchronously in onDescriptorWrite.
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            onSerialIoError(new IOException("notification descriptor not writable"));
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        // Only the read characteristic's descriptor write finishes the setup; other descriptor
        // writes are ignored.
        if (canceled || descriptor.getCharacteristic() != readCharacteristic) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onSerialIoError(new IOException("notification setup failed, status " + status));
            return;
        }
        // From here canWrite is true, so onCharacteristicWrite may send queued chunks.
        connected = true;
        if (listener != null) {
            listener.onSerialConnect();
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        if (canceled || characteristic != readCharacteristic) {
            return;
        }
        SerialListener serialListener = listener;
        if (serialListener != null) {
            // The listener gets the characteristic first and then the same notification's value
            // bytes.
            serialListener.onCharacteristicChanged(characteristic);
            serialListener.onSerialRead(characteristic.getValue());
        }
    }

    // Sends the next queued chunk, or ends the pending write when none is left.
    @Override
    public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write completions that come before the setup, after disconnect or for another
        // characteristic are ignored.
        if (canceled || !connected || characteristic != writeCharacteristic) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onSerialIoError(new IOException("write failed, status " + status));
            return;
        }
        byte[] data;
        // Under the lock a chunk is taken, or writePending is cleared. With two chunks queued, one
        // completion sends the first and keeps writePending true; the next sends the second; the
        // third finds the queue empty and clears it.
        synchronized (writeBuffer) {
            if (!writeBuffer.isEmpty() && delegate.canWrite()) {
                writePending = true;
                data = writeBuffer.remove(0);
            } else {
                writePending = false;
                data = null;
            }
        }
        if (data != null) {
            // Started outside the lock; its completion calls this method again, which chains the
            // queue.
            writeCharacteristic.setValue(data);
            if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                onSerialIoError(new IOException("write failed"));
            } else {
                Log.d("SerialSocket", "write started, len=" + data.length);
            }
        }
    }
}
