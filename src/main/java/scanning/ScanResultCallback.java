/*
 * Passes BLE scan results on to a screen, choosing what to do by the id given at construction.
 * Only id 1 is handled: each result's device, signal strength and raw advertisement go to the
 * DevicesFragment's discovery callback.
 */
package scanning;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.Syrotor.ui.terminal.DevicesFragment;

/**
 * BLE scan callback selected by an id: 1 hands each result to the DevicesFragment's discovery
 * listener.
 */
public final class ScanResultCallback extends ScanCallback {
    public final int action;
    public final Object owner;

    public ScanResultCallback(Object owner, int action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        // Any other id ignores every result.
        switch (action) {
            case 1: {
                DevicesFragment fragment = (DevicesFragment) owner;
                // A result can come without a scan record, and the listener then gets null bytes.
                byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                fragment.discoveryCallback.onDeviceScanned(result.getDevice(), result.getRssi(), scanRecord);
                break;
            }
        }
    }
}
