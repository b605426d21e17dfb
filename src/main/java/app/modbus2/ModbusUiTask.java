/*
 * UI-thread steps for ModbusMonitor, one per opcode. Case 0 is the repeating poll: it refreshes
 * the device label, stops communication when a scan is blocked, and starts it when the BLE link is
 * connected and ready and communication is idle. It then reposts monitor.pollRunnable after 250
 * ms. The other cases stop a BLE scan, show the Google Sheets account dialog, drop the device and
 * stop communication, or pick out the UART service's characteristics. All of them read and write
 * fields that live on the monitor.
 */
package app.modbus2;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattService;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import app.sheets.LogListAdapter;

import ble.BleConnection;
import ble.BleUuids;

import java.util.List;
import java.util.UUID;

// Runs one of several UI updates on the ModbusMonitor, chosen by the opcode.
public final class ModbusUiTask implements Runnable {
    public final int opcode;
    public final ModbusMonitor monitor;

    public ModbusUiTask(ModbusMonitor monitor, int opcode) {
        this.opcode = opcode;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        // Starts true and is cleared by any failing link check below. Only case 0 reads it.
        boolean ready = true;
        int opcode = this.opcode;
        ModbusMonitor monitor = this.monitor;
        switch (opcode) {
            case 0:
                monitor.getClass();
                try {
                    // The label shows deviceName while canDeleteAll holds. It is blanked only when
                    // communication has not started.
                    if (monitor.canDeleteAll()) {
                        TextView label = (TextView) monitor.findViewById(R.id.lblDeviceInfo);
                        if (label.getText() != monitor.deviceName) {
                            TextView label2 = (TextView) monitor.findViewById(R.id.lblDeviceInfo);
                            label2.setText(monitor.deviceName);
                        }
                        if (ModbusMonitor.isScanBlocked(monitor)) {
                            Log.i("Modbus Comm", "Stopped");
                            ModbusMonitor.stopCommAsync(monitor);
                        }
                    } else if (!ModbusMonitor.commStarted) {
                        // While polling runs the label keeps the poll counts (MonitorMessageHandler 10).
                        TextView label3 = (TextView) monitor.findViewById(R.id.lblDeviceInfo);
                        label3.setText("");
                    }
                    BleConnection connection = monitor.bleWrapper;
                    // Starting needs a wrapper, Bluetooth available, a connected link and a ready
                    // wrapper. The null test comes first, so the later calls never see a null
                    // wrapper.
                    if (connection == null || !monitor.bluetoothAvailable || !connection.isConnected() || !monitor.bleWrapper.ready) {
                        ready = false;
                    }
                    if (ready && ModbusMonitor.isCommIdle(monitor)) {
                        monitor.startComm();
                        Log.i("UITask-", "Do we start?");
                    }
                    Log.e("OnlineEModel", "Not Init");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Outside the try, so an exception in the checks above does not stop the 250 ms
                // repeat.
                monitor.uiHandler.postDelayed(monitor.pollRunnable, 250L);
                break;
            case 1:
                BleConnection connection1 = monitor.bleWrapper;
                if (connection1 != null) {
                    // scanning is cleared before invalidateOptionsMenu, so the menu rebuild sees
                    // the stopped state.
                    monitor.scanning = false;
                    connection1.stopScan();
                    monitor.invalidateOptionsMenu();
                    Log.i("BLE Debug>>>>>>>>>>", "addScanningTimeout() 9542");
                    break;
                }
                break;
            case 2:
                try {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(monitor);
                    dlgBuilder.setTitle("Google Sheets Account");
                    monitor.getClass();
                    View view = monitor.getLayoutInflater().inflate(R.layout.google_login_dialog, null);
                    GridView grid = (GridView) view.findViewById(R.id.gvsheetData);
                    // monitor.listView and monitor.spreadsheetIdField keep references to this
                    // dialog's views for code outside it.
                    monitor.listView = grid;
                    LogListAdapter adapter = new LogListAdapter(monitor);
                    grid.setAdapter(adapter);
                    TextView accountNameLabel = (TextView) view.findViewById(R.id.tvCurrentAccountName);
                    TextView loginStatusLabel = (TextView) view.findViewById(R.id.tvGoogleSheetLoginStatus);
                    TextView loggingLabel = (TextView) view.findViewById(R.id.tvGoogleSheetLoggingOn);
                    TextView sheetIdLabel = (TextView) view.findViewById(R.id.etvGoogleSheetID);
                    monitor.spreadsheetIdField = (EditText) view.findViewById(R.id.txtSpreadSheetID);
                    dlgBuilder.setView(view);
                    CancelDialogListener2 cancelOk = new CancelDialogListener2(0);
                    dlgBuilder.setPositiveButton(monitor.getString(R.string.OK), cancelOk);
                    CancelDialogListener2 cancelNo = new CancelDialogListener2(1);
                    dlgBuilder.setNegativeButton(monitor.getString(R.string.Cancel), cancelNo);
                    dlgBuilder.show();
                    // scheduleRefresh runs right after show, while the dialog is open.
                    monitor.scheduleRefresh();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                break;
            case 3:
                try {
                    monitor.invalidateOptionsMenu();
                    // deviceName is what case 0 copies into the device label, so clearing it here
                    // changes that label on later polls.
                    monitor.deviceName = "";
                    monitor.stopComm();
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
                break;
            default:
                // The loop stops at the first service that matches either UART UUID, and takes the
                // module's read and write characteristics.
                List<BluetoothGattService> services = monitor.bleWrapper.services;
                // If no service matches, nothing is set. An exception from setCharacteristics is
                // printed and the loop still stops at that service.
                for (BluetoothGattService svc : services) {
                    UUID uuid = svc.getUuid();
                    if (uuid.equals(BleUuids.UART_SERVICE_UUID) || uuid.equals(BleUuids.UART_SERVICE_UUID_2)) {
                        Log.d("uiAvailableServices", "Found Service MicroChip UART");
                        try {
                            monitor.setCharacteristics(monitor.bleWrapper.gatt);
                        } catch (Exception ex4) {
                            ex4.printStackTrace();
                        }
                        break;
                    }
                }
                break;
        }
    }
}
