/*
 * Confirms a picker dialog and passes the chosen value on according to the mode. Mode 0 turns a
 * DatePicker's date into day, month and a short year, and queues a register write starting at
 * SystemDateDD. Mode 1 queues hour and minute from a TimePicker at SystemTimeHH. Other modes read
 * a slave id from an EditText into a DevicesFragment and save it. The target and view must match
 * the mode, because each branch casts them.
 */
package app.modbus2;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import app.device.DeviceParameter;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.ui.terminal.DevicesFragment;

public final class PickerConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;
    public final View view;

    public PickerConfirmListener(Object target,View view,int mode) {
        this.mode = mode;
        this.target = target;
        this.view = view;
    }


    @Override
    public final void onClick(DialogInterface dialog, int textbox) {
       switch(mode){
           case 0:
               int day   = ((DatePicker) view).getDayOfMonth();
               // DatePicker months are zero-based, so January, reported as 0, is sent as 1.
               int month = ((DatePicker) view).getMonth() + 1;
               int year  = ((DatePicker) view).getYear();
               // The year is cut to its last digits, so 1999 becomes 99 and 2005 becomes 5. Years
               // before 1900 pass unchanged.
               if( year >= 1900 &&  year < 2000)
                   year = year - 1900;
               if( year >= 2000)
                   year = year - 2000;
               ModbusMonitor.queueRegisterWrite((ModbusMonitor) target, DeviceParameter.SystemDateDD, new int[]{day, month, year});

               break;
           case 1:
               int[] wTime;
               int hour;
               int minute;
               // getHour and getMinute exist only from API 23, so older releases use the earlier
               // getters.
               if (Build.VERSION.SDK_INT < 23) {
                   hour = ((TimePicker) view).getCurrentHour();
                   minute = ((TimePicker) view).getCurrentMinute();
               } else {

                   hour = ((TimePicker) view).getHour();
                   minute = ((TimePicker) view).getMinute();
               }
               wTime = new int[]{hour, minute};                                   //Write Time HH , MM
               ModbusMonitor.queueRegisterWrite((ModbusMonitor) target, DeviceParameter.SystemTimeHH, wTime);
               break;
           default:
               try {
                   int slaveId = Integer.valueOf(((EditText) view).getText().toString());
                   // Only 0–255 is accepted. Other numbers and non-numeric text leave the slave id
                   // unchanged and save nothing.
                   if(slaveId >= 0 && slaveId < 256) {
                       ((DevicesFragment) target).slaveId = slaveId;
                       AnalyticsLogger.saveSetting(((DevicesFragment) target).getActivity().getBaseContext(),String.valueOf(((DevicesFragment) target).slaveId),true);
                   }
               } catch (NumberFormatException e) {
                   e.printStackTrace();
               }
               break;

       }

    }
}
