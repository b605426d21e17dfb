/*
 * Validates what is typed into a channel's field and stores accepted text in channel.inputText,
 * which FocusChangeHandler parses when the field loses focus. Without options, the text must parse
 * as a number between the channel's current minimum and maximum, or an error is shown on the
 * field; with options, the index of the exactly matching option is stored, and other text is
 * ignored.
 */
package app.flowmeter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Arrays;

import app.modbus2.AnalyticsLogger;

public final class InputTextWatcher implements TextWatcher {
    public final SensorChannel channel;
    public final String[] options;
    public final EditText text;

    public InputTextWatcher(SensorChannel sensor, String[] options, EditText view) {
        this.channel = sensor;
        this.options = options;
        this.text = view;
    }

    public void afterTextChanged(Editable s) {
        SensorChannel parm = channel;
        String notice = null;
        String[] values = options;
        if (values == null) {
            double d1 = AnalyticsLogger.parseNumber(s.toString());
            if (Double.isNaN(d1) || d1 < parm.minimum || d1 > parm.maximum) {
                if (Double.isNaN(d1)) {
                    notice = "Valid Input Required";
                } else {
                    // Imperial limits are shown with three more decimals, since converted limits
                    // are rarely round.
                    notice = "Valid Values " +
                            AnalyticsLogger.formatNumber((parm.unitSystem == UnitType.IMPERIAL ? parm.decimals + 3 : parm.decimals), parm.minimum) + "-" +
                            AnalyticsLogger.formatNumber((parm.unitSystem == UnitType.IMPERIAL ? parm.decimals + 3 : parm.decimals), parm.maximum)
                    ;
                }
            } else {
                parm.inputText = s.toString().replace(',', '.');
                // When the input is valid and an error is showing, falling through to setError
                // with a null notice clears it.
                if (text.getError() == null) {
                    return;
                }
            }
            text.setError(notice);
        } else {
            int idx = java.util.Arrays.asList(values).indexOf(s.toString());
            if (idx < 0) return;
            parm.inputText = String.valueOf(idx);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Stamping every keystroke keeps updateValue's 7-second edit hold from expiring while the
        // user types.
        channel.lastEditTime = System.currentTimeMillis();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
