/*
 * Supplies the strings in items to an AdapterView, one plain TextView per entry. The list starts
 * with one placeholder entry and shows whatever array is later assigned to items.
 */
package app.sheets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Syrotor.Hubble.ModbusMonitor;

public final class LogListAdapter
        extends BaseAdapter {

    public String[] items = {"---"};
    public final Context context;

    public LogListAdapter(ModbusMonitor mainActivity) {
        context = mainActivity;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuses a recycled view by casting it to TextView, so only views this adapter made may
        // come back here.
        TextView tv = (view == null) ? new TextView(context) : (TextView) view;
        tv.setText(items[i]);
        return tv;
    }
}
