package androidx.appcompat.app;

import android.bluetooth.BluetoothDevice;

import app.sheets.LogListAdapter;
import app.terminal.SerialListenerAdapter;

import com.Syrotor.Hubble.ModbusMonitor;

import java.util.ArrayList;

/**
 * Runnable dispatcher for work that must run on the UI thread.
 * 6: the rows read from a sheet go into ModbusMonitor's sheet grid.
 * 9: a device found by a Bluetooth scan goes into the device list.
 */
public final class x0_2 implements Runnable {
    public final int id;
    public final Object first;
    public final Object second;

    public x0_2(int id, Object first, Object second) {
        this.id = id;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (id) {
            case 6: {
                ModbusMonitor monitor = (ModbusMonitor) first;
                ArrayList rows = (ArrayList) second;
                LogListAdapter adapter = (LogListAdapter) monitor.listView.getAdapter();
                adapter.items = (String[]) rows.toArray(new String[0]);
                adapter.notifyDataSetChanged();
                break;
            }
            case 9:
                ((SerialListenerAdapter) first).fragment.addDevice((BluetoothDevice) second);
                break;
            default:
                break;
        }
    }
}
