/*
 * Button handler that cancels its dialog. Both branches read a static field of another class and
 * then call cancel, so every opcode ends the same way.
 */
package app.modbus2;

import android.content.DialogInterface;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.ui.sonicDriver.ui.SonicDriverMainActivity;

import app.flowmeter.DeviceCommThread;

import java.util.ArrayList;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public final int opcode;

    public CancelDialogListener(int opcode) {
        this.opcode = opcode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.opcode == 0) {
            ArrayList list = ModbusMonitor.portList;
            dialog.cancel();
        } else {
            DeviceCommThread device = SonicDriverMainActivity.commThread;
            dialog.cancel();
        }
    }
}
