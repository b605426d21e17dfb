package app.flowmeter;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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
     * back to metric (in to mm, ft/s to m/s, °F to °C, as ValueConverter shows classes 0 to 2),
     * stores the raw value and marks it committed (3) for writeChannels. Other modes need an
     * EditText array.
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
                            switch (ErrorCodes.ordinal(obj.unitType)) {
                                case 0 -> dval = AnalyticsLogger.convertUnits(dval, 8);
                                case 1 -> dval = dval * 0.3048;
                                case 2 -> dval = (dval - 32.0) * 5.0 / 9.0;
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
                    // material's keyboard auto-hide for a group of fields: the keyboard closes
                    // once none of them has the focus
                    for (EditText field : fields) {
                        if (field.hasFocus()) return;
                    }
                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
        }
    }
}
