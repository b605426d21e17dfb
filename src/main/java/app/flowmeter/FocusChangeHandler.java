package app.flowmeter;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.datepicker.c_2;

import app.modbus2.AnalyticsLogger;
import codes.ErrorCodes;

/** @noinspection ALL*/
public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final Object target;
    public final int mode;
    public FocusChangeHandler(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
    /**
     * In mode 0 the target is a SensorChannel. Gaining focus marks it as being edited (2), which
     * stops polled values from overwriting it. Losing focus parses the typed text, converts it
     * back to metric for non-metric class-0 units, stores the raw value and marks it committed (3)
     * for writeChannels. Other modes need an EditText array.
     */
    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0 -> {
                    SensorChannel obj = (SensorChannel) target;
                    int newState;
                    if (hasFocus) {
                        newState = 2;
                    } else {
                        double dval = AnalyticsLogger.parseNumber(obj.inputText);
                        if (obj.unitSystem != UnitType.METRIC) {
                            if (ErrorCodes.ordinal(obj.unitType) == 0) {
                                dval = AnalyticsLogger.convertUnits(dval, 8);
                            }
                        }
                        obj.toRawValue(dval);
                        newState = 3;
                    }
                    obj.writeState = newState;
                    // Restarts the 7 s timeout in updateValue after which an unsent edit is
                    // dropped.
                    obj.lastEditTime = System.currentTimeMillis();
                }
            default -> {
                    EditText[] fields = (EditText[]) target;
                    c_2.a(fields, v, hasFocus);
                }
        }
    }
}
