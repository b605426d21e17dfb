/*
 * Applies the dialog's values to the fragment only once both numbers have parsed, so an entry that
 * is not a number changes nothing and a toast says so. The IP text is taken as typed, the port is
 * not range-checked, and the station id is kept only inside 0 to 255. When a first row exists it
 * is relabelled with the new address and port and the adapter is told to redraw.
 */
package androidx.appcompat.widget;

import android.content.DialogInterface;
import android.widget.EditText;

import com.Syrotor.ui.terminal.DevicesFragment;

import app.terminal.DeviceItem;

/**
 * OK of the DevicesFragment's "IP Address" dialog: takes the address, port and station id, and
 * shows them in the TCP/IP row, the list's first.
 */
public final class IpAddressDialogListener implements DialogInterface.OnClickListener {
    public final DevicesFragment fragment;
    public final EditText ipField;
    public final EditText portField;
    public final EditText slaveIdField;

    public IpAddressDialogListener(DevicesFragment fragment, EditText ipField, EditText portField, EditText slaveIdField) {
        this.fragment = fragment;
        this.ipField = ipField;
        this.portField = portField;
        this.slaveIdField = slaveIdField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // Both numbers are parsed before any fragment field is written, so a
            // NumberFormatException from either leaves the old settings as they were.
            int port = Integer.parseInt(portField.getText().toString());
            int slaveId = Integer.parseInt(slaveIdField.getText().toString());
            fragment.serverIp = ipField.getText().toString();
            // Any int is stored: 70000 or -1 pass unchanged.
            fragment.serverPort = port;
            // A station id outside 0 to 255, such as 300, is dropped without any message while the
            // IP and port still change.
            if (slaveId >= 0 && slaveId < 256) {
                fragment.slaveId = slaveId;
            }
            // With no first row, only the fragment's fields change and the list is not redrawn.
            DeviceItem item = fragment.getDeviceAt(0);
            if (item != null) {
                item.label = fragment.serverIp;
                item.portNum = fragment.serverPort;
                fragment.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // Also shown if the row update throws, even though the settings above have already
            // changed by then.
            fragment.showToast("Invalid port or station ID: settings not changed", false);
            e.printStackTrace();
        }
    }
}
