/*
 * Keeps the set-point label of one device row in step with its slider. While the slider moves, the
 * progress is scaled into the row's SensorData limits and shown above the thumb. When the drag
 * ends, the scaled value is stored as the set point and marked pendingSend; onStartTrackingTouch
 * clears that flag, so a value is flagged only after a drag finishes.
 */
package app.horizon;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.modbus2.AnalyticsLogger;

/** Updates the set-point slider and pending write value in one row. */
public final class SetPointSeekListener implements SeekBar.OnSeekBarChangeListener{


    /*--------------------------------------------------------------
     1) Constructor
    --------------------------------------------------------------*/
    public final DeviceViewHolder holder;

    public SetPointSeekListener(DeviceViewHolder holder){
        this.holder = holder;
    }


    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

        try {
            TextView callerPoint = this.holder.setPointView;
            View icon = this.holder.iconView;
            View lowerLimit = this.holder.lowLimitView;
            TextView pointView = this.holder.setPointView;
            // The row's SensorData comes from the set-point label's tag; a missing tag makes the
            // field reads throw, which is caught and printed.
            SensorData deviceTag = (SensorData) callerPoint.getTag();
            float preValue = (float)deviceTag.minLimit;
            float postValue = (float)deviceTag.maxLimit;
            float inputValue = (float)progress;
            String string = "" + AnalyticsLogger.formatValue(AnalyticsLogger.scaleValue(inputValue, sb.getMax(), preValue, postValue, true));
            pointView.setText(string);

            // place the set-point label over the slider thumb
            float width = (float)sb.getWidth();
            float thumbOffset = (float)sb.getThumbOffset();
            float max = (float)sb.getMax();
            // With width 400, thumbOffset 20, max 100 and progress 50, the label goes to (400 -
            // 20) × 50 / 100 + left + 20 = 210 + left.
            float left = (float)lowerLimit.getLeft() + (float)lowerLimit.getWidth() + (float)icon.getLeft() + (float)icon.getWidth();
            // A max of 0 would divide by zero, so the label is put at 0 instead.
            pointView.setX(max != 0.0F ? (width - thumbOffset) * inputValue / max + left + thumbOffset : 0.0F);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {
        try {
            SensorData deviceTag = (SensorData) this.holder.setPointView.getTag();
            deviceTag.dragging = true;
            deviceTag.pendingSend = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {
        try {
            SensorData currentSensor = (SensorData) this.holder.setPointView.getTag();
            float maxFloat = (float)currentSensor.maxLimit;
            float minFloat = (float)currentSensor.minLimit;
            // Uses the same scaling call as the label, so the stored set point matches the value
            // last shown.
            currentSensor.setPoint = AnalyticsLogger.scaleValue((float)sb.getProgress(), sb.getMax(), minFloat, maxFloat, true);
            currentSensor.pendingSend = true;
            currentSensor.dragging = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
