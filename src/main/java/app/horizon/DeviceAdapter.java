package app.horizon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

import java.util.List;

import app.modbus2.AnalyticsLogger;

/** RecyclerView adapter for the Horizon device rows (horizon_device_item), one per SensorData. */
public final class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
    public final LayoutInflater inflater;
    public final List<SensorData> items;

    public DeviceAdapter(Context context, List<SensorData> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public final DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.horizon_device_item, parent, false);
        return new DeviceViewHolder(this, view);
    }

    /**
     * The set-point label carries the row's SensorData as its tag, for SetPointSeekListener. While
     * the user drags the slider, the set point and slider are left as they are.
     */
    @Override
    public final void onBindViewHolder(DeviceViewHolder holder, int position) {
        SensorData item = items.get(position);
        holder.setPointView.setTag(item);
        holder.nameView.setText(item.name);
        holder.actualView.setText(item.label);
        holder.lowLimitView.setText(AnalyticsLogger.formatValue(item.minLimit));
        holder.highLimitView.setText(AnalyticsLogger.formatValue(item.maxLimit));
        if (!item.dragging) {
            double span = item.maxLimit - item.minLimit;
            holder.seekBar.setProgress(span != 0 ? (int) Math.round((item.setPoint - item.minLimit) / span * holder.seekBar.getMax()) : 0);
            // after the slider, whose listener labels the rounded slider value
            holder.setPointView.setText(AnalyticsLogger.formatValue(item.setPoint));
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }
}
