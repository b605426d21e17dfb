/*
 * Runs one of two DevicesFragment scan actions when executed, chosen by the code given at
 * construction.
 */
package app.terminal;

import com.Syrotor.ui.terminal.DevicesFragment;

public final class FragmentActionRunnable implements Runnable {
    public final int action;
    public final DevicesFragment fragment;

    // Actions
    // 0 = start device scan
    // 1 = stop scanning
    public FragmentActionRunnable(DevicesFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        int i = this.action;
        DevicesFragment fragment = this.fragment;
        // Any action other than 0, not only 1, stops scanning.
        switch(i) {
            case 0:
                int defaultState = DevicesFragment.STATE_DEFAULT;
                fragment.startDeviceScan();
                break;
            default:
                int defaultState2 = DevicesFragment.STATE_DEFAULT;
                fragment.stopScanning();
                break;
        }
    }
}
