/*
 * Sends telephony cell and signal updates to SensorMonitor, which rebuilds its cell values from a
 * cell location.
 */
package sensors;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/** Cell changes and signal strength changes refresh SensorMonitor's cell values. */
public final class CellSignalListener extends PhoneStateListener {
    public final SensorMonitor monitor;

    public CellSignalListener(SensorMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onCellLocationChanged(CellLocation location) {
        monitor.updateCellInfo(location);
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // A signal-strength update brings no location, so SensorMonitor's static cellLocation is
        // passed on again.
        monitor.updateCellInfo(SensorMonitor.cellLocation);
    }
}
