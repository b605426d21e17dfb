/*
 * Turns each toggle of the two totalizer buttons into a value written to the IntervalOnOff
 * channel. Mode 0 writes 1 when the button is checked and 0 when it is unchecked; any other mode
 * writes 2.
 */
package app.measure;

import android.widget.CompoundButton;

import app.flowmeter.RegisterId;
import app.flowmeter.SensorChannel;

import app.modbus2.AnalyticsLogger;

public final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MeasureFragment fragment;

    public ToggleChangeListener(MeasureFragment fragment, int i) {
        this.mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.mode;
        MeasureFragment measureFragment = fragment;
        switch (i) {
            case 0:
                measureFragment.viewModel.connected.postValue(z);
                // Start and Stop also write 1 and 0 to IntervalOnOff, which the button follows
                // (ViewObserver 2), so the polls that come in keep Start held; Clear writes 2 and
                // springs back
            default:
                SensorChannel findParameter = measureFragment.viewModel.findParameter(RegisterId.IntervalOnOff);
                // The text is stored in inputText first, then parsed and converted with
                // toRawValue. For example, pressing Stop gives inputText "0".
                findParameter.toRawValue(AnalyticsLogger.parseNumber(findParameter.inputText = String.valueOf(i == 0 ? (z ? 1 : 0) : 2)));
                findParameter.writeState = 3;
                findParameter.lastEditTime = System.currentTimeMillis();
                // Unchecking here fires this listener again with z false, which writes 2 once more
                // and then returns.
                if (z && i != 0) {
                    compoundButton.setChecked(false);
                    return;
                }
                return;
        }
    }
}
