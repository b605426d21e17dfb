/*
 * Commits the Modbus address field when it loses focus. Gaining focus only sets the ModbusAddress
 * parameter's writeState to 2. Losing focus sets it to 3, converts the typed text, stamps the edit
 * time, and copies the low byte of the raw value into the connect view model's serial settings.
 */
package app.observe.chart;

import android.view.View;

import com.Syrotor.ui.sonicDriver.ui.connect.ConnectFragment;

import app.flowmeter.FlowMeterViewModel;
import app.flowmeter.RegisterId;
import app.flowmeter.SensorChannel;
import app.flowmeter.SerialSettings;

import app.modbus2.AnalyticsLogger;

public final class ModbusAddressFocusListener implements View.OnFocusChangeListener {
    public final ConnectFragment fragment;

    public ModbusAddressFocusListener(ConnectFragment connectFragment) {
        this.fragment = connectFragment;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        ConnectFragment connectFragment = this.fragment;
        SensorChannel channel = FlowMeterViewModel.findParameter(RegisterId.ModbusAddress);
        if (hasFocus) {
            channel.writeState = 2;
            return;
        }
        // on focus loss, commit the typed address and mark the settings as changed
        channel.writeState = 3;
        // toRawValue must run before rawValue is read below, because that read picks up the
        // converted value.
        channel.toRawValue(AnalyticsLogger.parseNumber(channel.inputText));
        channel.lastEditTime = System.currentTimeMillis();
        Double value = channel.rawValue;
        SerialSettings serialSettings = connectFragment.viewModel.settings;
        // Double.byteValue truncates to int and keeps the low 8 bits, so 247.0 becomes -9 and
        // 256.0 becomes 0.
        byte byteValue = value.byteValue();
        serialSettings.mode = byteValue;
        serialSettings.dirty = true;
    }
}
