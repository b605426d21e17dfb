package androidx.recyclerview.widget;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.serial.SerialListener;
import app.terminal.BluetoothTerminal;
import ui.mqtt.MqttErrorListener;

/**
 * The SerialListener of a BluetoothTerminal's socket: connect and disconnect set the terminal's
 * connectionState to 3 and 1, and received bytes are appended to its readBuffer (512 bytes at
 * most), which readResponseBytes polls. Made with the MQTT settings dialog instead, it is the
 * dialog's MqttErrorListener and shows each error as a toast.
 */
public final class b0_2 implements SerialListener, MqttErrorListener {
    public final BluetoothTerminal terminal;
    public final Fragment fragment;

    public b0_2(BluetoothTerminal terminal) {
        this.terminal = terminal;
        this.fragment = null;
    }

    public b0_2(Fragment fragment) {
        this.terminal = null;
        this.fragment = fragment;
    }

    @Override
    public final void onError(String message) {
        Toast.makeText(this.fragment.getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onSerialRead(byte[] data) {
        BluetoothTerminal bluetoothTerminal = this.terminal;
        int room = Math.min(data.length, bluetoothTerminal.readBuffer.length - bluetoothTerminal.readLength);
        System.arraycopy(data, 0, bluetoothTerminal.readBuffer, bluetoothTerminal.readLength, room);
        bluetoothTerminal.readLength += room;
    }

    @Override
    public final void onLogMessage(String message) {
        this.terminal.postMessage(message);
    }

    @Override
    public final void onSerialConnect() {
        this.terminal.connectionState = 3;
    }

    @Override
    public final void onServicesDiscovered() {
    }

    @Override
    public final void onStateChanged(int state) {
    }

    @Override
    public final void onSerialDisconnect() {
        this.terminal.connectionState = 1;
        this.terminal.postMessage("Connection lost");
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public final void onScanComplete() {
    }

    @Override
    public final void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }
}
