/*
 * Handles dialog button clicks for timer and delete dialogs, choosing the action by mode. Modes 1
 * and 3 read hour, minute and second pickers from the monitor's lastView and queue them as a
 * register write for the detect delay or the stabilisation time. Mode 16 sends the
 * delete-all-events command. Every other mode cancels the dialog.
 */
package app.modbus2;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import app.device.DeviceParameter;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

public final class TimerDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final ModbusMonitor monitor;

    public TimerDialogListener(ModbusMonitor monitor,int mode) {
        this.mode =mode;
        this.monitor = monitor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      switch(mode){
          case 0:
              dialog.cancel();
              break;
          case 1:                           //SetDetectDelay
              // lastView must be the shown dialog layout that holds numHour, numMins and numSecs,
              // or a lookup returns null and the cast call fails. The three values are sent in
              // hour, minute, second order.
              int[] wTime2 = {((NumberPicker) monitor.lastView.findViewById(R.id.numHour)).getValue(), ((NumberPicker) monitor.lastView.findViewById(R.id.numMins)).getValue(), ((NumberPicker) monitor.lastView.findViewById(R.id.numSecs)).getValue()};
              ModbusMonitor.queueRegisterWrite(monitor, DeviceParameter.DetectDelayHH, wTime2);
              break;
          case 2:
          case 4:
              dialog.cancel();
              break;
          case 3:
              int[] wTime = {((NumberPicker) monitor.lastView.findViewById(R.id.numHour)).getValue(), ((NumberPicker) monitor.lastView.findViewById(R.id.numMins)).getValue(), ((NumberPicker) monitor.lastView.findViewById(R.id.numSecs)).getValue()};
              ModbusMonitor.queueRegisterWrite(monitor, DeviceParameter.StabilisationHH, wTime);
              break;
          case 5:
              dialog.cancel();
              break;
          case 15:
              dialog.cancel();
              break;
          case 16:
                // The value 1 goes to the DeleteAllEvents parameter, and the dialog is not
                // cancelled explicitly here.
                monitor.sendCommand(DeviceParameter.DeleteAllEvents,1);

              break;
          default:
              dialog.cancel();
              break;
      }
    }
}
