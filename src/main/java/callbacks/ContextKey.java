/*
 * Passes the register editor's Bluetooth picker events back to the fragment, for kind 13 only: a
 * picked device sets the selected point's connection type with the address as host, and a dismiss
 * request closes the dialog. Any other kind ignores both events.
 */
package callbacks;

import com.Syrotor.ui.register.RegeditFragment;

import app.bluetooth.dialog.ConnectionCallback;
import app.bluetooth.dialog.DeviceListDialog;
import app.modbus2.SerialChipType;

/**
 * Kind 13: the register editor's Bluetooth picker. The chosen device becomes the edited point's
 * link (its type, with the address as host).
 */
public final class ContextKey implements ConnectionCallback {
    public final int kind;
    public final RegeditFragment fragment;
    public final DeviceListDialog dialog;

    public ContextKey(RegeditFragment fragment, DeviceListDialog dialog, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onDeviceSelected(SerialChipType serialType, String address, String name) {
        switch (kind) {
            case 13:
                // The device name is not used; redrawing the list view shows the point's new link.
                fragment.selectedDevice.setConnectionType(serialType, address);
                fragment.expandableListView.invalidateViews();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDismissRequested() {
        switch (kind) {
            case 13:
                dialog.dismiss();
                return;
            default:
                return;
        }
    }
}
