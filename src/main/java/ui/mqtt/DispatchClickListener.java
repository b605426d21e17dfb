/*
 * Sends one click to one of several unrelated actions, chosen by the integer kind given at
 * construction, and casts target and argument to the types that kind expects. Kind 0 reads the
 * subscribe-topic field of the MQTT dialog. Kind 1 turns a switch state into a 1 or 0 value on a
 * sensor channel, and kind 2 sends terminal text over the fragment's current link. Any other kind
 * forwards the click to a wrapped listener and dismisses a snackbar. A kind paired with objects of
 * the wrong type fails with ClassCastException when clicked, not at construction.
 */
package ui.mqtt;

import android.view.View;
import android.widget.EditText;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.terminal.TerminalFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;

import app.flowmeter.SensorChannel;

import app.modbus2.AnalyticsLogger;
import app.modbus2.SerialChipType;

import app.terminal.SendTask;
import app.terminal.UsbSerialManager;

public final class DispatchClickListener implements View.OnClickListener {
    /**
     * Selects the branch of onClick: 0, 1 and 2 are fixed cases, and every other value takes the
     * snackbar branch.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchClickListener(final int kind, final Object target, final Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void onClick(final View v) {
        switch (kind) {
            case 0: {
                MqttSettingsFragment fragment = (MqttSettingsFragment) target;
                EditText subscribeTopicField = (EditText) argument;
                // The field text is read only while the dialog still holds a view model.
                if (fragment.viewModel != null) {
                    final String subscribetopic = subscribeTopicField.getText().toString();
                }
                return;
            }
            case 1: {
                SensorChannel sensorChannel = (SensorChannel) target;
                SwitchMaterial toggle = (SwitchMaterial) argument;

                // A checked switch becomes the text "1" and the value 1, and an unchecked one
                // becomes "0" and 0. Both the text and the parsed number are stored, so the
                // channel's input text and raw value agree.
                String newText = toggle.isChecked() ? "1" : "0";
                sensorChannel.inputText = newText;
                sensorChannel.toRawValue(AnalyticsLogger.parseNumber(newText));
                // Marks the channel with write state 3 and stamps the edit time in milliseconds
                // since the epoch.
                sensorChannel.writeState = 3;
                sensorChannel.lastEditTime = System.currentTimeMillis();
                return;
            }
            case 2: {
                TerminalFragment fragment = (TerminalFragment) target;
                EditText sendText = (EditText) argument;
                UsbSerialManager u = TerminalFragment.usbSession;
                String send = sendText.getText().toString();
                try {
                    // An empty field falls back to the text of the string resource
                    // R.string._400001, so a blank send still transmits that text.
                    send = send.isEmpty() ? fragment.getString(R.string._400001) : send;
                    // Each transport check pairs the selected chip type with its live connection
                    // object; FTDI and MOXA need no object check. A type whose connection object
                    // is null sends nothing.
                    if (fragment.connectionType == SerialChipType.FTDI || fragment.connectionType == SerialChipType.MOXA)
                        new SendTask(fragment).execute(send);
                    if (fragment.tcpConnection != null && fragment.connectionType == SerialChipType.TCPIP)
                        new SendTask(fragment).execute(send);
                    if (fragment.bleConnection != null && fragment.connectionType == SerialChipType.BLUETOOTH_BLE)
                        new SendTask(fragment).execute(send);
                    if (fragment.bluetoothConnection != null && fragment.connectionType == SerialChipType.BLUETOOTH)
                        new SendTask(fragment).execute(send);
                } catch (Exception e) {
                    // Any failure while starting a send is printed and then drops the link through
                    // disconnect(false).
                    e.printStackTrace();
                    fragment.disconnect(false);
                }
                return;
            }
            default: {
                // The wrapped listener runs first and the snackbar is dismissed afterwards, so the
                // action sees the click before the bar goes away.
                Snackbar safeBar = (Snackbar) target;
                View.OnClickListener listener = (View.OnClickListener) argument;
                listener.onClick(v);
                safeBar.dismiss();
            }
        }
    }
}
