package app.modbus2;

import android.content.DialogInterface;
import android.os.Handler;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import util.PermissionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// Opcode 0 writes sample data with the given API key; other opcodes request the given permissions.
public final class ModbusDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Its type follows the opcode: a String key for 0 and a String[] of permissions otherwise. A
     * mismatch fails the cast in onClick.
     */
    public final Serializable payload;
    public final int opcode;
    public final ModbusMonitor monitor;

    public ModbusDialogClickListener(ModbusMonitor monitor, Serializable payload, int opcode) {
        this.opcode = opcode;
        this.monitor = monitor;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.opcode;
        ModbusMonitor monitor = this.monitor;
        Serializable payload = this.payload;
    
        switch (kind) {
            case 0:
                String apiKey = (String) payload;
                ArrayList list = ModbusMonitor.portList;
                monitor.getClass();
                try {
                    Handler handler = monitor.commHandler;
                    androidx.appcompat.widget.y_2 writer = new androidx.appcompat.widget.y_2(handler, monitor, apiKey);
                    writer.a(false);
                    writer.a(true);
                    ((AtomicBoolean) writer.f).get();
                    writer.a(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                monitor.showMessage(monitor.getString(R.string.sample_data_written_check_your_channel), false);
                break;
            default:
                String[] perms = (String[]) payload;
                ArrayList list1 = ModbusMonitor.portList;
                // Request code 8 identifies this permission request when its result comes back.
                PermissionUtils.requestPermissions(monitor, monitor.getString(R.string.location_permission_message), 8, perms);
                break;
        }
    }
}
