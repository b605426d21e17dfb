package dialogs;

import android.content.DialogInterface;

import com.Syrotor.Hubble.ModbusMonitor;

/**
 * The check boxes of the coil dialog: item 0 is AutoToggle, item n is coil n. Each change is kept
 * in the monitor's coilStates until OK writes them.
 */
public final class CoilChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int mode;
    public final ModbusMonitor monitor;

    public CoilChoiceListener(ModbusMonitor monitor, int mode) {
        this.mode = mode;
        this.monitor = monitor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        monitor.coilStates[which] = isChecked;
    }
}
