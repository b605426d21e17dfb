/*
 * Handles the OK button of a numeric input dialog and picks what to do with the typed number from
 * the mode. Mode 0 sends a station id to the device and stores it. Mode 1 sends a threshold. Mode
 * 2 sends the APO days value. Any other mode only stores the station id. Out-of-range ids and
 * thresholds show a message through the monitor.
 */
package app.modbus2;

import android.content.DialogInterface;
import android.widget.EditText;

import app.device.DeviceParameter;

import com.Syrotor.Hubble.ModbusMonitor;

public final class ModbusInputListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0, 1 and 2 each have their own case, and every other value
     * falls to the store-only default.
     */
    public final int mode;
    public final ModbusMonitor monitor;
    public final EditText input;

    public ModbusInputListener(ModbusMonitor monitor,EditText inputDialog,int mode) {
        this.mode =mode;
        this.monitor = monitor;
        this.input =inputDialog;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            case 0: {
                int num;
                try {
                    // Empty or non-numeric text becomes 0, which the range check below rejects
                    // with the id message.
                    num = Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException e) {
                    num = 0;
                }
                // Only ids 1 - 247 are taken. The ID is sent to the device first and then stored
                // locally.
                if (num > 0 && num <= 247) {
                    monitor.sendCommand(DeviceParameter.MODBUSSlaveAddress,num);
                    ModbusMonitor.saveStationId(monitor, num);
                } else {
                    monitor.showMessage("Enter ID between 1 - 247", false);
                }
                break;
            }
            case 1: {
                // Stays true, and so shows the range message, unless a value in 5–9999 was sent.
                // For example 4 or "abc" show the message, while 5 is sent.
                boolean valid = true;
                String str = input.getText().toString();
                try {
                    int thn = Integer.valueOf(str);
                    if (thn >= 5 && thn <= 9999) {
                        valid = false;
                        monitor.sendCommand(DeviceParameter.Threshold, Integer.valueOf(str));
                    }
                } catch (NumberFormatException ignored) {

                }

                if (valid)
                    monitor.showMessage("Enter Value between 5-9999", false);
                break;
            }
            case 2: {
                String inputStr = input.getText().toString();
                try {
                    // Any integer is sent with no range check. A parse failure is only logged, and
                    // no message is shown.
                    int num = Integer.parseInt(inputStr);
                    monitor.sendCommand(DeviceParameter.APODays,num);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Stores an id in 1–247 locally without sending it to the device. Non-numeric text is
            // only logged.
            default:
                String str = input.getText().toString();
                try {
                    int num = Integer.valueOf(str);
                    if (num > 0 && num <= 247)
                        ModbusMonitor.saveStationId(monitor, num);
                    else
                        monitor.showMessage("Enter ID between 1 - 247", false);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
                break;
        }
    }
}
