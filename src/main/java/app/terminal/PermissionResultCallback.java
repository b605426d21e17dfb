/*
 * Performs one of two follow-up actions on a DevicesFragment when invoked, selected by the code
 * given at construction.
 */
package app.terminal;

import android.content.Intent;

import app.callback.ActionCallback;
import com.Syrotor.ui.terminal.DevicesFragment;

public final class PermissionResultCallback implements ActionCallback {
    public final int action;
    public final DevicesFragment fragment;

    // Actions
    // 0 = enable Bluetooth launcher
    // 1 = refresh delayed
    public PermissionResultCallback(DevicesFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onAction() {
        int act = this.action;
        DevicesFragment df = this.fragment;
        switch (act) {
            case 0:
                // Asks the platform to turn Bluetooth on, using the fragment's launcher to receive
                // the result.
                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                df.permissionLauncher.launch(intent);
                break;
            default:
                // Any code other than 0 marks Bluetooth as supported and schedules a delayed
                // refresh.
                df.bluetoothSupported = true;
                df.refreshDelayed();
                break;
        }
    }
}
