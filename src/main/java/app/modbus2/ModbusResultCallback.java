/*
 * Receives results from ModbusMonitor's activity-result launchers. Opcode 0 gets an ActivityResult
 * from the Bluetooth enable request; any other opcode gets the permission result map. Each branch
 * at most shows a short message.
 */
package app.modbus2;

import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.Syrotor.Hubble.ModbusMonitor;

import compat.PrefsValueResolver;

import java.util.ArrayList;
import java.util.Map;

// Handles the Bluetooth enable result (opcode 0) and the location permission result (other opcodes).
public final class ModbusResultCallback implements ActivityResultCallback {
    public final int opcode;
    public final ModbusMonitor monitor;

    public ModbusResultCallback(ModbusMonitor monitor, int opcode) {
        this.opcode = opcode;
        this.monitor = monitor;
    }

    @Override
    public final void onActivityResult(Object value) {
        int kind = this.opcode;
        ModbusMonitor monitor = this.monitor;
        switch (kind) {
            case 0:
                ActivityResult result = (ActivityResult) value;
                ArrayList list = ModbusMonitor.portList;
                monitor.getClass();
                // -1 is Activity.RESULT_OK. A cancel, or an OK without a data intent, shows
                // nothing.
                if (result.getResultCode() == -1 && result.getData() != null) {
                    monitor.showMessage("Bluetooth Enabledd", false);
                    break;
                }
                break;
            default:
                Map results = (Map) value;
                ArrayList list2 = ModbusMonitor.portList;
                monitor.getClass();
                int sdk = Build.VERSION.SDK_INT;
                // Below API level 24 no message is shown.
                if (sdk >= 24) {
                    // PrefsValueResolver.get receives the map and Boolean.FALSE. A null result
                    // counts as false and selects the second message.
                    Boolean precise = (Boolean) PrefsValueResolver.get(results, Boolean.FALSE);
                    boolean grantedFine = precise != null && precise.booleanValue();
                    String message = grantedFine ? "Only approximate location access granted." : "No location access granted";
                    monitor.showMessage(message, false);
                    break;
                }
                break;
        }
    }
}
