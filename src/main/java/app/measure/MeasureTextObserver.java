/*
 * Copies a LiveData value into one EditText, with an integer type code fixed at construction
 * deciding how the value is read. Codes 9 and 13 to 16 expect a Double and turn it into text with
 * AnalyticsLogger.formatValue. Every other code, including any code with no case of its own, casts
 * the value to String and sets it directly.
 */
package app.measure;

import android.widget.EditText;

import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputEditText;

import app.modbus2.AnalyticsLogger;

/**
 * One class serves every text field of the measure screen; MeasureFragment passes codes 0 to 19,
 * and each code is used exactly once.
 */
public final class MeasureTextObserver implements Observer {
    public final int type;
    public final EditText textView;

    public MeasureTextObserver(TextInputEditText flowVelocityMs, int i) {
        this.type = i;
        this.textView = flowVelocityMs;
    }

    @Override
    public final void onChanged(Object obj) {
        int i = MeasureFragment.DEFAULT_MODE;
        int type = this.type;
        EditText view = this.textView;
        // Worked case: code 13 receives the FlowRateVolumetricm3s live Double and shows
        // formatValue(d, 6), while code 12 receives that register's transformed String and sets it
        // unchanged.
        switch (type) {
            case 0:
                view.setText((String) obj);
                return;
            case 1:
                view.setText((String) obj);
                return;
            case 2:
                view.setText((String) obj);
                return;
            case 3:
                view.setText((String) obj);
                return;
            case 4:
                view.setText((String) obj);
                return;
            case 5:
                view.setText((String) obj);
                return;
            case 6:
                view.setText((String) obj);
                return;
            case 7:
                view.setText((String) obj);
                return;
            case 8:
                view.setText((String) obj);
                return;
            case 9:
                // The cast runs before the try, so a value that is not a Double throws
                // ClassCastException out of onChanged. Only failures inside formatValue or setText
                // are caught and printed.
                Double d = (Double) obj;
                try {
                    String formatted1 = AnalyticsLogger.formatValue(d, 1);
                    view.setText(formatted1);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 10:
                view.setText((String) obj);
                return;
            case 11:
                view.setText((String) obj);
                return;
            case 12:
                view.setText((String) obj);
                return;
            case 13:
                Double d2 = (Double) obj;
                try {
                    String formatted2 = AnalyticsLogger.formatValue(d2, 6);
                    view.setText(formatted2);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 14:
                Double d3 = (Double) obj;
                try {
                    String formatted3 = AnalyticsLogger.formatValue(d3, 2);
                    view.setText(formatted3);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 15:
                Double d4 = (Double) obj;
                try {
                    String formatted4 = AnalyticsLogger.formatValue(d4, 3);
                    view.setText(formatted4);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 16:
                Double d5 = (Double) obj;
                try {
                    String formatted5 = AnalyticsLogger.formatValue(d5, 4);
                    view.setText(formatted5);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 17:
                view.setText((String) obj);
                return;
            case 18:
                view.setText((String) obj);
                return;
            // Code 19 and any code outside 0 to 18 land here and are handled as a String.
            default:
                view.setText((String) obj);
                return;
        }
    }
}
