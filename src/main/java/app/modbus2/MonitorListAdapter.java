package app.modbus2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.message.MessageType;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

/**
 * The monitor point list: one row per point of ModbusMonitor.monitorPoints with its name, its value
 * text and a toggle handled by ModbusMonitor.onClick. A tap sends MSG_WRITE_VALUE and a long press
 * MSG_SHOW_CONTROL_MENU to the monitor's handler, with the row under "Item".
 */
public final class MonitorListAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    public final ModbusMonitor monitor;

    public MonitorListAdapter(ModbusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final int getCount() {
        return ModbusMonitor.monitorPoints.size();
    }

    @Override
    public final Object getItem(int position) {
        return ModbusMonitor.monitorPoints.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : monitor.getLayoutInflater().inflate(R.layout.monitor_point_item, parent, false);
        RegisterDevice point = (RegisterDevice) getItem(position);
        ((TextView) row.findViewById(R.id.txtPointName)).setText(point.deviceName);
        // The poller puts each point's value text (or its error) in name.
        ((TextView) row.findViewById(R.id.txtPointValue)).setText(point.name);
        ToggleButton toggle = (ToggleButton) row.findViewById(R.id.tglPoint);
        toggle.setChecked(!point.paused);
        toggle.setOnClickListener(monitor);
        row.setTag(position);
        return row;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AnalyticsLogger.sendMessage(position, MessageType.MSG_WRITE_VALUE, monitor.commHandler);
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        AnalyticsLogger.sendMessage(position, MessageType.MSG_SHOW_CONTROL_MENU, monitor.commHandler);
        return true;
    }
}
