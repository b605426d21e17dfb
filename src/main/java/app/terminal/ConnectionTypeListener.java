/*
 * Applies the connection type picked in a dialog to a DeviceItem and then opens the terminal view
 * for that item.
 */
package app.terminal;

import android.content.DialogInterface;
import android.view.View;

import app.modbus2.SerialChipType;
import com.Syrotor.ui.terminal.DevicesFragment;

/// Handles connection-type selection from dialog: 0 = BLE, 1 = Classic Bluetooth.
public final class ConnectionTypeListener implements DialogInterface.OnClickListener {
    public final DevicesFragment fragment;
    public final View view;
    public final DeviceItem connection;

    public ConnectionTypeListener(DevicesFragment fragment, DeviceItem item, View view) {
        this.fragment = fragment;
        this.connection = item;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final DevicesFragment fragment = this.fragment;
        
        final View view = this.view;
        int defaultState = DevicesFragment.STATE_DEFAULT;
        final DeviceItem connection = this.connection;
        
        try {
            // Any other choice leaves the item's existing type unchanged before navigating.
            if (which == 0) {
                connection.type = SerialChipType.BLUETOOTH_BLE;
            }
            if (which == 1) {
                connection.type = SerialChipType.BLUETOOTH;
            }
            // Navigation errors are only printed, and the dialog is dismissed in every case.
            fragment.navigateToTerminal(view, connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        dialog.dismiss();
    }
}
