/*
 * Opcode 0 serves ModbusMonitor's Bluetooth prompt. Any other opcode is the parity step of a
 * DevicesFragment settings chain: it stores the pick, closes this dialog and opens the stop-bits
 * dialog, whose clicks go to DialogOptionListener opcode 2.
 */
package app.modbus2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;
import com.Syrotor.ui.terminal.DevicesFragment;

import app.terminal.DialogOptionListener;

import java.util.ArrayList;
import java.util.Arrays;

// Opcode 0 starts Bluetooth on the monitor; other opcodes store the parity choice and then ask for stop bits.
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int opcode;
    /**
     * A ModbusMonitor when opcode is 0 and a DevicesFragment otherwise. onClick casts it by
     * opcode, so the two must match.
     */
    public final Object owner;

    public DialogChoiceListener(Object obj, int i) {
        this.opcode = i;
        this.owner = obj;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i = this.opcode;
        Object obj = this.owner;
        switch (i) {
            case 0:
                ModbusMonitor monitor = (ModbusMonitor) obj;
                ArrayList list = ModbusMonitor.portList;
                monitor.getClass();
                // A fresh appKey is made on every click, before either Bluetooth path runs.
                monitor.appKey = AnalyticsLogger.generateKey();
                // Bluetooth is checked only when the BLE wrapper is available and location
                // permission is held. Otherwise markBluetoothReady runs instead.
                if (monitor.bleWrapper.isAvailable() && monitor.checkLocationPermission()) {
                    monitor.checkBluetoothAvailable();
                } else {
                    monitor.markBluetoothReady();
                }
                return;
            default:
                DevicesFragment fragment = (DevicesFragment) obj;
                // which is the index of the parity entry that was picked.
                fragment.parity = which;
                dialog.dismiss();
                String[] stopbits = fragment.getResources().getStringArray(R.array.stop_bits);
                // The current stop-bits value is matched as text against R.array.stop_bits to
                // preselect its row. For example, with entries [1, 1.5, 2] and stopBits 2, row 2
                // is checked. No match gives -1, which leaves no row checked.
                int checked = Arrays.asList(stopbits).indexOf(String.valueOf(fragment.stopBits));
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("StopBits");
                DialogOptionListener listener = new DialogOptionListener(fragment, stopbits, 2);
                builder.setSingleChoiceItems(stopbits, checked, listener);
                AlertDialog dlg = builder.create();
                dlg.show();
                return;
        }
    }
}
