/*
 * Routes MQTT and connection callbacks into ModbusMonitor's message display: a selected device
 * yields a readiness text, status messages pass straight through, and dismiss requests do nothing.
 */
package app.modbus2;

import com.Syrotor.Hubble.ModbusMonitor;

import app.bluetooth.dialog.ConnectionCallback;
import mqtt.MqttCallback;

public final class MonitorStatusListener implements MqttCallback, ConnectionCallback {
    public final ModbusMonitor monitor;

    public MonitorStatusListener(ModbusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onDeviceSelected(SerialChipType chipType, String name, String address) {
        // The chip type, name and address are not read; only isBtReady() chooses the text.
        monitor.showMessage(monitor.isBtReady() ? "Ready" : "Permission Missing", false);
    }

    @Override
    public final void onStatusMessage(String message) {
        monitor.showMessage(message, false);
    }

    @Override
    public final void onDismissRequested() {
    }
}
