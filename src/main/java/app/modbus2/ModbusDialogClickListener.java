/*
 * Dispatches clicks from ModbusMonitor's dialogs. The point-list operations span two clicks: case
 * 0 records which operation was picked against the row in selectedPositionIndex, and a later case
 * 1 click carries it out, so the static index fields in ModbusMonitor are the state those clicks
 * share. Other opcodes edit or write the selected point, reset settings, import points, pick and
 * send RS485 settings, or shut the monitor down. Clicks with a payload go to the two confirmation
 * actions in onClick instead.
 */
package app.modbus2;

import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;

import app.device.DeviceParameter;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import pub.devrel.easypermissions.EasyPermissions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

// With a payload, opcode 0 writes sample data with the given API key and other opcodes request the
// given permissions. Without one (the two-argument form), the opcode names a button or list of one
// of ModbusMonitor's dialogs.
public final class ModbusDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Null for the two-argument constructor. Otherwise it is a String API key when opcode is 0 and
     * a String[] of permission names for any other opcode, matching the casts in onClick.
     */
    public final Serializable payload;
    public final int opcode;
    public final ModbusMonitor monitor;

    public ModbusDialogClickListener(ModbusMonitor monitor, int opcode) {
        this(monitor, null, opcode);
    }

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
        // The null payload alone separates the two forms, so passing null to the three-argument
        // constructor also routes the click here.
        if (payload == null) {
            onDialogClick(dialog, which);
            return;
        }
        switch (kind) {
            case 0:
                String apiKey = (String) payload;
                ArrayList list = ModbusMonitor.portList;
                monitor.getClass();
                try {
                    Handler handler = monitor.commHandler;
                    androidx.appcompat.widget.ThingSpeakWriter writer = new androidx.appcompat.widget.ThingSpeakWriter(handler, monitor, apiKey);
                    // Three calls, the first with false and the next two with true. The success
                    // message appears only if none of them throws; otherwise the catch shows the
                    // error string followed by the exception message.
                    writer.queueSampleOrFinish(false);
                    writer.queueSampleOrFinish(true);
                    writer.queueSampleOrFinish(true);
                    monitor.showMessage(monitor.getString(R.string.sample_data_written_check_your_channel), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    monitor.showMessage(monitor.getString(R.string.error) + " " + e.getMessage(), false);
                }
                break;
            default:
                String[] perms = (String[]) payload;
                ArrayList list1 = ModbusMonitor.portList;
                // Hands the permission names to EasyPermissions with the location rationale. 8 is
                // the request code under which the result comes back.
                EasyPermissions.requestPermissions(monitor, monitor.getString(R.string.location_permission_message), 8, perms);
                break;
        }
    }

    private void onDialogClick(DialogInterface dialog, int which) {
        ModbusMonitor monitor = this.monitor;
        Vector points = ModbusMonitor.monitorPoints;
        switch (opcode) {
            case 0: {
                // The list operation picked in "Monitor point management", in R.array.MenuItems order
                int position = ModbusMonitor.selectedPositionIndex;
                // Exactly one of the nine fields takes the row and the rest become -1, so the next
                // case 1 click performs one operation. For example, which=2 with row 4 gives
                // copyIndex=4 and sets all others to -1. A which outside 0..8 clears them all, and
                // case 1 then only refreshes.
                ModbusMonitor.editIndex = which == 0 ? position : -1;
                ModbusMonitor.addIndex = which == 1 ? position : -1;
                ModbusMonitor.copyIndex = which == 2 ? position : -1;
                ModbusMonitor.moveIndex = which == 3 ? position : -1;
                ModbusMonitor.pasteIndex = which == 4 ? position : -1;
                ModbusMonitor.removeIndex = which == 5 ? position : -1;
                ModbusMonitor.insertIndex = which == 6 ? position : -1;
                ModbusMonitor.duplicateIndex = which == 7 ? position : -1;
                ModbusMonitor.renameIndex = which == 8 ? position : -1;
                break;
            }
            // The else-if chain tests the fields in the order case 0 sets them, and runs the first
            // one that is set. Move needs 0 < moveIndex < size: moveIndex 3 removes the point at 3
            // and reinserts it at 2, while row 0 falls through to the later branches and changes
            // nothing.
            case 1:
                // Copy keeps the source in selectedItemIndex, where Paste takes it from.
                if (ModbusMonitor.editIndex >= 0) {
                    ModbusMonitor.openRegEdit(monitor, ModbusMonitor.editIndex);
                } else if (ModbusMonitor.addIndex >= 0) {
                    ModbusMonitor.showEasyEntryDialog(monitor);
                } else if (ModbusMonitor.copyIndex >= 0) {
                    ModbusMonitor.copyListItem(monitor, ModbusMonitor.copyIndex);
                    ModbusMonitor.selectedItemIndex = ModbusMonitor.copyIndex;
                } else if (ModbusMonitor.moveIndex > 0 && ModbusMonitor.moveIndex < points.size()) {
                    // Move takes the point one row up.
                    points.add(ModbusMonitor.moveIndex - 1, points.remove(ModbusMonitor.moveIndex));
                } else if (ModbusMonitor.pasteIndex >= 0) {
                    // pasteIndex only selects this branch. The row that is pasted is whatever the
                    // last Copy left in selectedItemIndex.
                    monitor.pasteListItem(ModbusMonitor.selectedItemIndex, false);
                } else if (ModbusMonitor.removeIndex >= 0) {
                    ModbusMonitor.removeMonitorPoint(ModbusMonitor.removeIndex, monitor);
                } else if (ModbusMonitor.insertIndex >= 0) {
                    // For example, with 5 points and insertIndex 2, the point appended at index 5
                    // ends up at 2, and the old rows 2..4 shift to 3..5.
                    monitor.addNewPoint();
                    // addNewPoint appends; the new point moves up to the picked row.
                    points.add(ModbusMonitor.insertIndex, points.remove(points.size() - 1));
                } else if (ModbusMonitor.duplicateIndex >= 0) {
                    ModbusMonitor.editListItem(monitor, ModbusMonitor.duplicateIndex);
                } else if (ModbusMonitor.renameIndex >= 0) {
                    ModbusMonitor.openRegEdit(monitor, ModbusMonitor.renameIndex);
                }
                // Both notifications run after any branch, including one that changed nothing.
                ModbusMonitor.notifyListChanged(monitor);
                monitor.pointAdapter.notifyDataSetChanged();
                break;
            case 5:
                // Change: the value (and, when ticked, the range) for point selectedItemIndex
                try {
                    // Any bad index or unparsable field lands in the catch as a message. A failed
                    // parse stops the steps after it, so minValue can be set while maxValue and
                    // the register value are not.
                    RegisterDevice point = (RegisterDevice) points.get(ModbusMonitor.selectedItemIndex);
                    if (monitor.rangeCheckBox.isChecked()) {
                        point.minValue = Float.parseFloat(monitor.lowRangeField.getText().toString());
                        point.maxValue = Float.parseFloat(monitor.highRangeField.getText().toString());
                    }
                    point.writeRegister(point.baseAddress, Integer.parseInt(monitor.valueField.getText().toString()));
                    // readOnly is set only after writeRegister returns without throwing.
                    point.readOnly = true;
                } catch (Exception e) {
                    monitor.showMessage(monitor.getString(R.string.error) + " " + e.getMessage(), false);
                }
                break;
            case 9: {
                // Factory reset: every setting back to its default and the point list emptied
                AnalyticsLogger.getPreferences(monitor).edit().clear().commit();
                PreferenceManager.setDefaultValues(monitor, R.xml.pref_settings, true);
                monitor.loadPreferences();
                monitor.clearDatabase();
                monitor.pointAdapter.notifyDataSetChanged();
                break;
            }
            case 11:
                ModbusMonitor.stopCommAsync(monitor);
                // The server is stopped only when serverComm exists. finish runs in either case.
                if (ModbusMonitor.serverComm != null) {
                    ModbusMonitor.serverRunning = false;
                    ModbusMonitor.serverComm.stopServer();
                }
                monitor.finish();
                break;
            case 15: {
                // Coils 1..n of the dialog go to the point's coils; item 0 is its auto toggle.
                RegisterDevice point = (RegisterDevice) points.get(ModbusMonitor.selectedItemIndex);
                // For example, coilStates [true, false, true, true] gives coils [false, true,
                // true] and autoToggle true.
                boolean[] coils = Arrays.copyOfRange(monitor.coilStates, 1, monitor.coilStates.length);
                // The point's baseAddress goes into the capacity field. position takes what
                // AnalyticsLogger.getFunctionCode returns for that address and coil count, and
                // pendingWrite keeps the whole write on the point.
                SelectionState write = new SelectionState(point.baseAddress);
                write.position = AnalyticsLogger.getFunctionCode(-1, point.baseAddress, coils.length);
                write.setBooleans(coils);
                point.pendingWrite = write;
                point.autoToggle = monitor.coilStates[0];
                point.readOnly = true;
                break;
            }
            case 17:
                // Easy Entry: 0 adds a default point, 1 also opens it in the register editor.
                monitor.addNewPoint();
                ModbusMonitor.notifyListChanged(monitor);
                // which is the row picked in the Easy Entry list. The new point is the last one,
                // at size-1, because addNewPoint appends.
                if (which == 1) {
                    ModbusMonitor.openRegEdit(monitor, points.size() - 1);
                }
                break;
            case 18:
                // Import: the points read from the file join the list, which is saved.
                points.addAll(ModbusMonitor.importedPoints);
                // Clearing after copying keeps a second OK from adding the same points again.
                ModbusMonitor.importedPoints.clear();
                ModbusMonitor.notifyListChanged(monitor);
                monitor.pointAdapter.notifyDataSetChanged();
                break;
            case 21:
            case 24:
                // Cases 21 and 24 store the list item picked, and 22 and 25 send it as the baud
                // rate or the parity. For example, picking item 3 and then OK in the baud dialog
                // sends RS485BaudRate with 3. A selectedChoice below 0 sends nothing.
                monitor.selectedChoice = which;
                break;
            case 22:
                if (monitor.selectedChoice >= 0) {
                    monitor.sendCommand(DeviceParameter.RS485BaudRate, monitor.selectedChoice);
                }
                break;
            case 25:
                if (monitor.selectedChoice >= 0) {
                    monitor.sendCommand(DeviceParameter.RS485Parity, monitor.selectedChoice);
                }
                break;
            default:
                // The Cancel and OK buttons that only close their dialog (2, 6, 7, 8, 10, 12, 13,
                // 14, 16, 23, 26, 27, 28, 29)
                dialog.dismiss();
                break;
        }
    }
}
