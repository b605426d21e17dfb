package app.observers;

import android.widget.CompoundButton;

import androidx.lifecycle.Observer;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import app.measure.MeasureFragment;

/**
 * Observers of the measure screen. Kind 1 has a MeasureFragment target and watches busy: once the
 * poller has packed both chart blocks into the view model's buffer, the buffer is drawn as the
 * chart's signal and busy is cleared. Kind 2 has a CompoundButton target, checked while the
 * observed Double is not 0.
 */
public final class ViewObserver implements Observer {
    public final int kind;
    public final Object target;

    public ViewObserver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (kind) {
            case 1: {
                MeasureFragment fragment = (MeasureFragment) target;
                if (!Boolean.TRUE.equals(obj)) {
                    return;
                }
                // 250 signed 16-bit samples, high byte first, as DeviceCommThread packed them
                byte[] buffer = fragment.viewModel.buffer;
                fragment.chartSettings.clear();
                for (int i = 0; i + 1 < buffer.length; i += 2) {
                    fragment.chartSettings.addEntry(new Entry(i / 2, (short) (((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF))));
                }
                if (fragment.lineData == null) {
                    fragment.lineData = new LineData(fragment.chartSettings);
                    fragment.chart.setData(fragment.lineData);
                }
                fragment.chart.invalidate();
                fragment.viewModel.busy.setValue(false);
                return;
            }
            default: {
                Double value = (Double) obj;
                ((CompoundButton) target).setChecked(value.doubleValue() != 0.0d);
                return;
            }
        }
    }
}
