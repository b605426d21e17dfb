/*
 * Steps that ModbusMonitor posts or runs, one per opcode. Case 0 defers the SheetsWriter setup in
 * the default case by one second. Case 3 shows the ThingSpeak sample-data prompt, whose OK is
 * handled by ModbusDialogClickListener opcode 0. Case 4 reads the Google sheet and routes success,
 * Play Services problems, auth prompts and other errors. Cases 3 and 4 rely on state held by the
 * monitor: its preferences, its uiHandler and commHandler, and the sheetsAuthCancelled flag.
 */
package app.modbus2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.x0_2;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;

import app.sheets.SheetsWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;

// Runs one of several ModbusMonitor actions, chosen by the opcode.
public final class ModbusMonitorTask implements Runnable {
    public final int opcode;
    public final ModbusMonitor monitor;

    public ModbusMonitorTask(ModbusMonitor monitor, int opcode) {
        this.opcode = opcode;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        int kind = this.opcode;
        ModbusMonitor monitor = this.monitor;
        Exception exception = null;
        switch (kind) {
            case 0:
                ArrayList list = ModbusMonitor.portList;
                monitor.getClass();
                try {
                    // Opcode 6 falls to the default case, so the SheetsWriter is created 1000 ms
                    // later on the UI handler rather than at once.
                    ModbusMonitorTask next = new ModbusMonitorTask(monitor, 6);
                    monitor.uiHandler.postDelayed(next, 1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                ArrayList list1 = ModbusMonitor.portList;
                monitor.checkBluetoothAvailable();
                break;
            case 2:
                ArrayList list2 = ModbusMonitor.portList;
                monitor.getClass();
                MonitorAsyncTask task = new MonitorAsyncTask(monitor, null);
                task.execute(new String[0]);
                break;
            case 3:
                ArrayList list3 = ModbusMonitor.portList;
                monitor.getClass();
                try {
                    ByteBuffer value = AnalyticsLogger.buffer;
                    // Starts empty, so a failed preference read still shows the dialog, with an
                    // empty key in both the title and the OK handler's payload.
                    String apiKey2 = "";
                    try {
                        SharedPreferences prefs = AnalyticsLogger.getPreferences(monitor.getApplicationContext());
                        String key = monitor.getString(R.string.pref_ThingSpeakWriteKey);
                        apiKey2 = prefs.getString(key, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(monitor);
                    builder.setTitle(monitor.getString(R.string.write_sample_data) + " with API Key:" + apiKey2);
                    // The key shown in the title is the same string the OK handler writes with.
                    // CancelDialogListener opcode 0 only cancels the dialog.
                    ModbusDialogClickListener okClick = new ModbusDialogClickListener(monitor, apiKey2, 0);
                    builder.setPositiveButton(monitor.getString(R.string.OK), okClick);
                    CancelDialogListener cancelClick = new CancelDialogListener(0);
                    builder.setNegativeButton(monitor.getString(R.string.Cancel), cancelClick);
                    builder.show();
                } catch (Exception e2) {
                    Log.e("CustomAdapter:2023sa80 ", e2.getMessage());
                }
                break;
            case 4:
                ArrayList list4 = ModbusMonitor.portList;
                monitor.getClass();
                NetHttpTransport transport = new NetHttpTransport();
                GsonFactory factory = GsonFactory.getDefaultInstance();
                String name = monitor.getPackageName();
                ArrayList readResult = new ArrayList();
                try {
                    // The client has no request initializer, and its root URL comes from
                    // SheetsWriter.rootUrl. An error from readSheet is kept in exception rather
                    // than thrown, so the branches below can sort it.
                    Sheets svc = new Sheets.Builder(transport, factory, null).setApplicationName(name)
                            .setRootUrl(SheetsWriter.rootUrl(monitor)).build();
                    try {
                        readResult = monitor.readSheet(svc);
                    } catch (Exception ex) {
                        exception = ex;
                    }
                    if (svc == null) {
                        monitor.showMessage("Sheets Error 3355", false);
                        return;
                    } else if (exception == null) {
                        // On success the rows read are passed, with 6 and the monitor, to an x0_2
                        // posted on the UI handler.
                        monitor.uiHandler.post(new x0_2(6, monitor, readResult));
                        return;
                    } else {
                        try {
                            if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                                int status = ((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode();
                                // A Play Services availability problem shows Google's own error
                                // dialog for its status code, with 1002 as the request code.
                                GoogleApiAvailability.getInstance().getErrorDialog(monitor, status, 1002).show();
                                return;
                            } else if (!(exception instanceof UserRecoverableAuthIOException)) {
                                monitor.showMessage("The following error occurred:\n" + exception.getMessage(), false);
                                return;
                            } else if (monitor.sheetsAuthCancelled.get()) {
                                return;
                            } else {
                                monitor.startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(), 1001);
                                monitor.sheetsAuthCancelled.set(true);
                                return;
                            }
                        } catch (Exception firstEx) {
                            try {
                                firstEx.printStackTrace();
                                return;
                            } catch (Exception ex2) {
                                monitor.showMessage(ex2.getMessage(), false);
                                return;
                            }
                        }
                    }
                } catch (Exception ex3) {
                    monitor.showMessage(ex3.getMessage(), false);
                    return;
                }
            // Every path through case 4 returns, so it never falls into case 5.
            case 5:
                ArrayList list5 = ModbusMonitor.portList;
                monitor.getClass();
                break;
            default:
                ArrayList list6 = ModbusMonitor.portList;
                monitor.getClass();
                try {
                    // Creates the SheetsWriter only once; a run that finds it already set does
                    // nothing. If the constructor throws, the field stays null and a later run
                    // tries again.
                    if (monitor.sheetsService == null) {
                        Handler handler = monitor.commHandler;
                        monitor.sheetsService = new SheetsWriter(handler, monitor);
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                break;
        }
    }
}
