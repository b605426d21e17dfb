/*
 * Runs the main activity of a Modbus monitor. It keeps the shared list of RegisterDevice points,
 * starts and stops a ModbusPoller thread and an optional UdpSlaveServer, reaches serial hardware
 * over USB or a Bluetooth LE link, and opens the dialogs that write values and device settings.
 * Settings flow from SharedPreferences through loadPreferences into fields and, when a poller
 * exists, into that poller; startComm calls it before starting a new thread. Bytes from the BLE
 * link arrive through onCharacteristicChanged or onDataReceived and are appended to the poller's
 * rxBuffer, while writes are queued as SelectionState requests on the poller's requestQueue. Much
 * of the state, such as monitorPoints, the server and the comm flags, is static, so every instance
 * of the activity sees the same values, and work from other threads comes back through
 * runOnUiThread or the two Handlers.
 */
package com.Syrotor.Hubble;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.f_2;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.l0_2;
import androidx.appcompat.app.WorkerExceptionHandler;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.j_2;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.device.DeviceParameter;
import app.message.MessageType;
import app.modbus.slave.UdpSlaveServer;
import app.modbus2.AccountAction;
import app.modbus2.AnalyticsLogger;
import app.modbus2.BleScanCallback;
import app.modbus2.DialogChoiceListener;
import app.modbus2.ModbusDialogClickListener;
import app.modbus2.ModbusInputListener;
import app.modbus2.ModbusMonitorTask;
import app.modbus2.ModbusPoller;
import app.modbus2.ModbusResultCallback;
import app.modbus2.ModbusUiTask;
import app.modbus2.MonitorAsyncTask;
import app.modbus2.MonitorMessageHandler;
import app.modbus2.MonitorStatusListener;
import app.modbus2.NoOpClickListener;
import app.modbus2.PickerConfirmListener;
import app.modbus2.MonitorListAdapter;
import app.modbus2.RegisterDevice;
import app.modbus2.SelectionState;
import app.modbus2.SerialChipType;
import app.modbus2.SettingsActivity;
import app.modbus2.SnackbarRestartListener;
import app.modbus2.TimerDialogListener;
import app.modbus2.TransformTask;
import app.sheets.LogListAdapter;
import app.sheets.SheetsWriter;

import ble.BleCallbacks;
import ble.BleCharacteristicUuids;
import ble.BleConnection;
import ble.BleDescriptorUuids;
import ble.BleUuids;

import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import csv.ImportKey;

import app.modbus.ModbusDbHelper;

import app.bluetooth.dialog.DeviceListDialog;

import dialogs.CoilChoiceListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import options.SerialOptions;

import app.csvlog.CsvLogWriter;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

import serial.PortEntry;

import ui.mqtt.MqttSettingsFragment;
import ui.mqtt.MqttViewModel;

import app.terminal.UsbSerialManager;

/**
 * Acts as its own EasyPermissions callback, as the BleCallbacks receiver for the BleConnection
 * built in onCreate, and as the click listener for the list rows' toggle buttons handled in
 * onClick.
 */
public class ModbusMonitor extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, BleCallbacks, View.OnClickListener {
    /**
     * The single local server thread. startServer creates it, toggleServer stops it, and
     * pokeServer and setCommRunning read its state through serverRunning.
     */
    public static UdpSlaveServer serverComm;
    /**
     * PortEntry items for attached serial ports, matched by USB device name or Bluetooth address.
     * updatePortList adds and removes entries, and scanUsbDevices walks the list to ask for USB
     * permission.
     */
    public static final ArrayList portList = new ArrayList<>();
    /**
     * Checked by checkLocationPermission and by checkBluetoothAvailable before it switches the
     * adapter on. The array is not final, so it can be replaced at run time.
     */
    public static String[] finePermissions = {"android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Requested through EasyPermissions with request code 5 by checkLocationAndPermissions in mode
     * 3. onRequestPermissionsResult handles code 5 itself instead of passing it to
     * EasyPermissions.
     */
    public static final String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};
    public static String accountEmpty = "";
    /**
     * Staging list for a CSV import. importCsv clears it once a reader is open and fills it row by
     * row. A failed import clears it again, so the confirmation that showImportResult offers only
     * ever covers a complete parse.
     */
    public static final ArrayList importedPoints = new ArrayList<>();
    /**
     * The monitored points, each a RegisterDevice. A list row's position is an index into this
     * Vector. onCreate loads it, notifyListChanged saves it, and startServer hands it to the
     * server. removeMonitorPoint locks it while removing.
     */
    public static final Vector monitorPoints = new Vector<>();
    /**
     * Written only through setCommRunning, which forces it to false unless the local server is
     * enabled and running, and read through isCommRunning.
     */
    public static final AtomicBoolean commRunning = new AtomicBoolean(false);
    public static int pollIndex = 0;
    /**
     * Set at the end of every loadPreferences call. It is true when any checked setting was out of
     * range or a parse threw. While it is true, startComm starts the poller without reloading
     * settings.
     */
    public static boolean prefsInvalid = false;
    /**
     * Mirrors the Pref_ServerOn setting read by loadPreferences. onCreate and toggleServer start
     * the server and show its panel only when it is true.
     */
    public static boolean serverEnabled = false;
    /**
     * Set by startComm after the poller starts and cleared by stopCommAsync. stopComm leaves it
     * alone. toggleComm, onPointClicked and canDeleteAll read it.
     */
    public static boolean commStarted = false;
    public static boolean serverRunning = false;
    public static int stationId = 0;
    public static int pollInterval = 0;
    /**
     * Pending-operation indexes for the point-management menu. showListItemMenu resets every one
     * of them to -1 before showing the menu, so -1 means that no operation of that kind has been
     * picked.
     */
    public static int editIndex = -1;
    public static int addIndex = -1;
    public static int copyIndex = -1;
    public static int moveIndex = -1;
    public static int pasteIndex = -1;
    public static int removeIndex = -1;
    /**
     * Row position of the last list action. showListItemMenu, openRegEdit and the row toggles in
     * onClick set it.
     */
    public static int selectedPositionIndex = -1;
    /**
     * The point that the write dialogs act on. onPointClicked sets it before showWriteValueDialog
     * or showCoilWriteDialog reads it.
     */
    public static int selectedItemIndex = -1;
    public static int insertIndex = -1;
    public static int duplicateIndex = -1;
    public static int renameIndex = -1;
    public static int serverPort = 0;
    /**
     * Internal Bluetooth state code. It starts at 1, setBluetoothState maps adapter codes onto it,
     * and markBluetoothReady moves it from 1 to 4 once the adapter is on.
     */
    public static int btState = 1;
    public static String logFileName = "";
    public static boolean paused = false;
    public static int serverMode = 0;
    /**
     * These views are replaced by the views of each new dialog that showWriteValueDialog inflates.
     */
    public EditText lowRangeField;
    public EditText highRangeField;
    /**
     * Set by setCharacteristics from the data service. onCharacteristicChanged compares incoming
     * notifications against readCharacteristic by reference.
     */
    public BluetoothGattCharacteristic readCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;
    public MqttViewModel settingsViewModel;
    /**
     * Built by showCoilWriteDialog with one extra leading slot: index 0 is the auto-toggle row,
     * and index k is coil k-1 of the point.
     */
    public CharSequence[] coilItems;
    public boolean[] coilStates;
    /**
     * Set by addNewPoint to the point it just appended. pasteListItem clears it.
     */
    public RegisterDevice newPoint;
    public CheckBox rangeCheckBox;
    public EditText valueField;
    /**
     * Passed to MonitorAsyncTask as its only argument when the export button is pressed.
     */
    public int exportCount = 100;
    /**
     * showSettingDialog resets it to -1, and to 0 for the parity dialog, before the choice
     * listeners run.
     */
    public int selectedChoice = -1;
    public boolean scanning = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so tasks posted here with delays run on the UI thread.
     */
    public final Handler uiHandler = new Handler();
    /**
     * Created in onCreate. Most Bluetooth paths still check it for null, and the scanning_start
     * menu item rebuilds it if it is missing.
     */
    public BleConnection bleWrapper = null;
    /**
     * Placeholder until loadPreferences or the spreadsheet-ID button reads the stored value.
     * readSheet queries this ID.
     */
    public String spreadsheetId = "---";
    /**
     * Set by checkBluetoothAvailable when the adapter had to be switched on. onActivityResult
     * clears it for request 2 and then runs ModbusMonitorTask(this, 1).
     */
    public boolean btPending = false;
    /**
     * Set by loadPreferences when BLE points exist without BLE support. For request 2, a non-OK
     * result shows the "Bluetooth must be on" message only while this is true.
     */
    public boolean pendingRefresh = false;
    /**
     * Set from bleWrapper.isSupported() by the scanning_start menu item. updateScan, isBtReady,
     * onPause and canDeleteAll all check it first.
     */
    public boolean bluetoothAvailable = false;
    public View lastView = null;
    /**
     * Built once by showListItemMenu and reused, so its title and items come from the resources
     * read on the first call.
     */
    public AlertDialog.Builder listItemDialog = null;
    public String pendingFile = null;
    public String importFileName = "";
    /**
     * Position of the first bad line and column of the last import, shown by showImportResult when
     * nothing could be imported.
     */
    public int importErrorLine = 0;
    public int importErrorColumn = 0;
    /**
     * The polling thread. startComm replaces it when it is null or has died, because a finished
     * Thread cannot be started again.
     */
    public ModbusPoller commThread = null;
    public SheetsWriter sheetsService = null;
    /**
     * These hold defaults until loadPreferences finds an in-range stored value. An out-of-range
     * value leaves the previous one in place.
     */
    public int port = 0;
    public int timeoutMsValue = 0;
    /**
     * Kept between 0 and 65534 by loadPreferences. The default is 30000.
     */
    public int socketTimeout = 30000;
    public int interMessageWait = 30;
    public boolean showTxRx = false;
    /**
     * Defaults to true here, but loadPreferences reads the setting with false as its default, so a
     * missing setting turns it off.
     */
    public boolean btInsecure = true;
    /**
     * Pairs each registerReceiver with one unregisterReceiver across onCreate, onResume and
     * onPause. Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    public boolean receiverRegistered = false;
    /**
     * Registered for USB_DEVICE_DETACHED while the activity is resumed or freshly created.
     */
    public final l0_2 usbDetachReceiver = new l0_2(this, 4);
    /**
     * Registered in a field initializer because the Activity Result API needs registration before
     * the activity starts. checkBluetoothAvailable uses it to launch the Bluetooth enable request,
     * and the result goes to ModbusResultCallback with 0.
     */
    public final ActivityResultLauncher accountPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ModbusResultCallback(this, 0));
    /**
     * Posted by scheduleUiRefresh with a 3-second delay.
     */
    public final ModbusUiTask pollRunnable = new ModbusUiTask(this, 0);
    /**
     * A main-thread Handler whose messages go to MonitorMessageHandler. The poller, the server,
     * UsbSerialManager, the upgrade dialog and AnalyticsLogger.postMessage all report through it.
     */
    public final Handler commHandler = new Handler(new MonitorMessageHandler(this));
    /**
     * Installed on both the poller and the server threads before they start, so their uncaught
     * exceptions reach it.
     */
    public final WorkerExceptionHandler uncaughtHandler = new WorkerExceptionHandler(this, 1);
    public EditText spreadsheetIdField = null;
    public GridView listView = null;
    public String deviceName = "";
    public String deviceAddress = "";
    public boolean exporting = false;
    public final AtomicBoolean sheetsBusy = new AtomicBoolean(false);
    /**
     * Final and assigned in the constructor. The check-sheet button clears it, and a set value
     * stops request 1001 from re-running checkPlayServices.
     */
    public final AtomicBoolean sheetsAuthCancelled;
    public String appKey = "";
    public AppBarConfiguration appBarConfiguration = null;
    /**
     * Created in onCreate before the content view is set. The list methods call
     * notifyDataSetChanged on it after each change to monitorPoints.
     */
    public MonitorListAdapter pointAdapter = null;

    /**
     * Persists the whole list, then touches the server. Any exception, including a failed save,
     * skips the rest and is only printed.
     */
    public static void notifyListChanged(ModbusMonitor monitor) {
        try {
            AnalyticsLogger.saveMonitorPoints(monitor, monitorPoints);
            pokeServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Modbus RTU request: unit 1, read 10 coils from address 0, followed by its CRC.
    public static byte[] buildTestFrame() {
        // Parses a hex string two digits at a time, so the 16-character frame gives 8 bytes.
        String frame = "01010000000ABC0D".toLowerCase(Locale.getDefault());
        int length = frame.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int offset = i * 2;
            // byteValue keeps only the low 8 bits of the decoded long, so a pair above 7f comes
            // out negative; for example, 0xff becomes -1.
            bytes[i] = Long.decode("0x" + frame.substring(offset, offset + 2)).byteValue();
        }
        return bytes;
    }

    /**
     * Removes the point at index and refreshes the list. A negative or too-large index does
     * nothing.
     */
    public static void removeMonitorPoint(int index, ModbusMonitor monitor) {
        if (index >= 0) {
            try {
                Vector points = monitorPoints;
                // Quick unlocked exit. The size is checked again inside the lock because the
                // Vector can shrink between the two checks.
                if (index >= points.size()) {
                    return;
                }
                synchronized (points) {
                    // The Vector's own monitor guards this check and the removal, so no other
                    // holder of that lock can remove an element in between.
                    if (index < points.size()) {
                        points.remove(index);
                    }
                }
            } catch (Exception e) {
                // A failed removal shows a coded toast and returns before the server and adapter
                // are refreshed.
                Toast.makeText(monitor, monitor.getString(R.string.removeregister_) + "1009523", 1).show();
                return;
            }
            try {
                // The refresh runs only after a removal attempt. Errors here, for example when no
                // adapter exists, are swallowed.
                pokeServer();
                monitor.pointAdapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Queues a register write for the poller. Nothing happens without a poller, for coil codes
     * 10000–19999, for codes outside 30000–49999, or for an empty values array.
     */
    public static void queueRegisterWrite(ModbusMonitor monitor, DeviceParameter parameter, int[] values) {
        ModbusPoller poller = monitor.commThread;
        if (poller != null) {
            LinkedList queue = poller.requestQueue;
            int code = parameter.code;
            // Skips the coil range first. Only input-register (3xxxx) and holding-register (4xxxx)
            // codes reach the queue.
            if (code < 10000 || code > 19999) {
                if (code >= 30000 && code <= 39999 || code >= 40000 && code <= 49999) {
                    try {
                        // An empty values array queues nothing.
                        if (values.length > 0) {
                            // 40000 is holding register 0, FrameCodec's address 400001.
                            SelectionState request = new SelectionState(code / 10000 * 100000 + code % 10000 + 1);
                            request.setInts(values);
                            // position carries the Modbus function code, here 16 (write multiple
                            // registers). The address above maps code 30005 to 300006 (3 × 100000
                            // + 5 + 1).
                            request.position = 16;
                            queue.offer(request);
                            queue.size();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    DeviceParameter none = DeviceParameter.None;
                }
            }
        }
    }

    // A list row's toggle: on polls the point, off pauses it.
    public static void setToggleState(int index, boolean on) {
        ((RegisterDevice) monitorPoints.get(index)).setPaused(!on);
    }

    // True while the list holds a Bluetooth LE point.
    public static boolean isBleMode() {
        // Scans the whole list. The first BLE point found ends the scan.
        for (Object point : monitorPoints) {
            if (((RegisterDevice) point).getConnectionType() == SerialChipType.BLUETOOTH_BLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the station ID and reloads every setting. step records how far it got, so the toast
     * names the failing step; for example, "3" means putString failed.
     */
    public static void saveStationId(ModbusMonitor monitor, int id) {
        int step = 1;
        try {
            SharedPreferences preferences = AnalyticsLogger.getPreferences(monitor);
            step = 2;
            SharedPreferences.Editor editor = preferences.edit();
            step = 3;
            // Stored as a string because loadPreferences reads Pref_StationID with getString and
            // parses it with Integer.valueOf.
            editor.putString(monitor.getString(R.string.Pref_StationID), String.valueOf(id));
            step = 4;
            editor.commit();
            step = 5;
            // commit has finished writing by this point, so the reload sees the new ID and reruns
            // every range check.
            monitor.loadPreferences();
        } catch (Exception e) {
            Toast.makeText(monitor, monitor.getString(R.string.error_resetting_) + step + " " + e.getMessage(), 1)
                    .show();
        }
    }

    /**
     * Stops the poller without waiting. A live poller is handed to a new Thread running f_2, and
     * setCommRunning(false) follows at once.
     */
    public static void stopCommAsync(ModbusMonitor monitor) {
        try {
            ModbusPoller poller = monitor.commThread;
            if (poller != null && poller.isAlive()) {
                ModbusPoller current = monitor.commThread;
                new Thread(new f_2(current, 18)).start();
                setCommRunning(false);
            }
            // Unlike stopComm, this also clears commStarted, even when no poller was running.
            commStarted = false;
        } catch (Exception e) {
            Log.e("StopComm", e.getMessage());
        }
    }

    /**
     * Handles three cases. With no server, it starts one if the server is enabled. With a server
     * that is listening, it stops it. With a server that is not listening, it starts it again.
     * When serverEnabled is false and a server exists, only the panel is hidden.
     */
    public static void toggleServer(ModbusMonitor monitor) {
        try {
            UdpSlaveServer server = serverComm;
            if (server == null) {
                if (serverEnabled) {
                    monitor.startServer();
                }
            } else if (serverEnabled) {
                // Stopping takes this branch. serverRunning is cleared before stopServer is
                // called, so pokeServer and setCommRunning treat the server as down from this
                // point.
                if (server.isListening()) {
                    try {
                        UdpSlaveServer current = serverComm;
                        if (current != null) {
                            serverRunning = false;
                            current.stopServer();
                        }
                    } catch (Exception e) {
                        Log.d("StopServerComm", e.getMessage());
                    }
                } else {
                    monitor.startServer();
                }
            }
            // The panel follows serverEnabled, not whether the server is actually listening.
            monitor.setServerPanelVisible(serverEnabled);
        } catch (Exception e) {
            Log.e("ToggleComm", e.getMessage());
        }
    }

    /**
     * True when any precondition for a BLE scan is missing: no wrapper, Bluetooth unavailable, not
     * connected, or adapter off.
     */
    public static boolean isScanBlocked(ModbusMonitor monitor) {
        BleConnection connection = monitor.bleWrapper;
        return connection == null || !monitor.bluetoothAvailable || !connection.connected || !connection.isEnabled();
    }

    /**
     * Treats a missing poller as idle and poller states 2 and 4 as busy. An exception reports
     * busy.
     */
    public static boolean isCommIdle(ModbusMonitor monitor) {
        try {
            ModbusPoller poller = monitor.commThread;
            if (poller != null) {
                int state = poller.state;
                if (state == 4 || state == 2) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches existing entries by USB device name or Bluetooth address. With keepExisting false,
     * matches are removed, which handles a detach. A USB device not yet listed is probed and
     * added. Bluetooth devices are never added here.
     */
    public static void updatePortList(UsbDevice usbDevice, BluetoothDevice btDevice, boolean keepExisting) {
        ArrayList list = portList;
        if (list != null) {
            try {
                Iterator iterator = list.iterator();
                boolean found = false;
                while (iterator.hasNext()) {
                    PortEntry entry = (PortEntry) iterator.next();
                    if (usbDevice != null) {
                        // An entry matches a USB device when its address equals the device's
                        // path-like name from getDeviceName.
                        String name = entry.address;
                        if (name != null && name.equals(usbDevice.getDeviceName())) {
                            if (!keepExisting) {
                                iterator.remove();
                            }
                            found = true;
                        }
                    }
                    // A Bluetooth match compares hardware addresses, and the entry's device may be
                    // null for USB entries.
                    if (btDevice != null) {
                        BluetoothDevice device = entry.device;
                        if (device != null && device.getAddress().equals(btDevice.getAddress())) {
                            if (!keepExisting) {
                                iterator.remove();
                            }
                            found = true;
                        }
                    }
                }
                // Nothing is added when the device was already listed or only a Bluetooth device
                // was given.
                if (found || usbDevice == null) {
                    return;
                }
                // The library's default table is tried first, then a one-entry table that maps a
                // single vendor/product pair to the CDC ACM driver.
                UsbSerialProber defaultProber = UsbSerialProber.getDefaultProber();
                ProbeTable table = new ProbeTable();
                table.addProduct(5840, 2174, CdcAcmSerialDriver.class);
                UsbSerialProber prober = new UsbSerialProber(table);
                UsbSerialDriver driver = defaultProber.probeDevice(usbDevice);
                if (driver == null) {
                    driver = prober.probeDevice(usbDevice);
                }
                // Every entry added here gets the FTDI chip type, whatever driver was found.
                SerialChipType chipType = SerialChipType.FTDI;
                if (driver != null) {
                    // One entry is added per port of the driver, all sharing the device name; a
                    // two-port driver adds two entries.
                    for (int i = 0; i < driver.getPorts().size(); i++) {
                        list.add(new PortEntry(usbDevice, driver, chipType, usbDevice.getDeviceName(), null));
                    }
                    return;
                }
                // A device with no matching driver is still listed, with a null driver.
                list.add(new PortEntry(usbDevice, null, chipType, usbDevice.getDeviceName(), null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the auto-toggle, read-only and preset-pending flags on every point. startComm calls
     * it before a new poller starts.
     */
    public static void clearPointFlags() {
        try {
            for (Object item : monitorPoints) {
                RegisterDevice device = (RegisterDevice) item;
                device.autoToggle = false;
                device.readOnly = false;
                device.presetPending = false;
                boolean running = serverRunning;
            }
            Log.d("CleanModbusList", String.valueOf(0));
        } catch (Exception e) {
            Log.d("CleanList 2 Error", e.getMessage());
        }
    }

    /**
     * EasyPermissions calls this method again through the annotation once request 1003 is fully
     * granted. With a stored account name, it sets it on the credential. Otherwise it opens the
     * chooser with request 1000.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(this, "android.permission.GET_ACCOUNTS")) {
            // accountName returns "" when no name is stored, so the chooser path runs on first
            // use.
            String account = accountName("", false);
            if (account != null && !account.isEmpty()) {
                sheetsService.credential.setSelectedAccountName(account);
                return;
            }
            try {
                // The chosen name comes back in onActivityResult under request 1000, which stores
                // it and rechecks Play Services.
                startActivityForResult(sheetsService.credential.newChooseAccountIntent(), 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Request code 1003 matches the annotation above, so a grant re-runs this method.
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", 1003,
                    "android.permission.GET_ACCOUNTS");
        }
    }

    /**
     * Synchronized on the class, like isCommRunning. The flag follows the request only while the
     * server is both enabled and running; otherwise it is forced to false.
     */
    public static synchronized void setCommRunning(boolean running) {
        try {
            if (serverEnabled && serverRunning) {
                commRunning.set(running);
            } else {
                commRunning.set(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks at the server only while serverRunning is set and the server is listening. Any
     * exception is logged under "ToggleComm".
     */
    public static void pokeServer() {
        try {
            if (serverRunning) {
                UdpSlaveServer server = serverComm;
                if (server != null && server.isListening()) {
                    int clients = UdpSlaveServer.clientCount;
                }
            }
        } catch (Exception e) {
            Log.e("ToggleComm", e.getMessage());
        }
    }

    /**
     * Offers the two entry modes. The tapped row index, 0 or 1, goes to ModbusDialogClickListener
     * kind 17.
     */
    public static void showEasyEntryDialog(ModbusMonitor monitor) {
        CharSequence[] choices = {"Simple (PLC Address)", "Advanced (All options)"};
        AlertDialog.Builder builder = new AlertDialog.Builder(monitor);
        builder.setTitle("Easy Entry");
        builder.setNegativeButton("Cancel", null);
        builder.setItems(choices, new ModbusDialogClickListener(monitor, 17));
        builder.show();
    }

    /**
     * Given a valid index, appends a copy of that point shifted past its own block through
     * pasteListItem. An empty list or an out-of-range index adds a default point instead.
     */
    public static void editListItem(ModbusMonitor monitor, int index) {
        try {
            Vector points = monitorPoints;
            if (!points.isEmpty() && index < points.size() && index >= 0) {
                monitor.pasteListItem(index, true);
            } else {
                monitor.addNewPoint();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error 223lfmer", e.getMessage());
        }
    }

    /**
     * Synchronized on the class so it reads in step with setCommRunning.
     */
    public static synchronized boolean isCommRunning() {
        return commRunning.get();
    }

    /**
     * Only reads the element. An index outside the list throws ArrayIndexOutOfBoundsException,
     * which shows the copy-paste error toast.
     */
    public static void copyListItem(ModbusMonitor monitor, int index) {
        try {
            RegisterDevice device = (RegisterDevice) monitorPoints.elementAt(index);
        } catch (Exception e) {
            Toast.makeText(monitor, monitor.getString(R.string.copy_paste_error_e44161), 1).show();
            Log.e("CopyPasteLsItm:Err", e.getMessage());
        }
    }

    /**
     * The destination fragment receives the list index under "deviceIdx"; its rows show the
     * selected position's point, which is set to the same index.
     */
    public static void openRegEdit(ModbusMonitor monitor, int index) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("deviceIdx", selectedPositionIndex = index);
            Navigation.findNavController(monitor, R.id.nav_host_fragment).navigate(R.id.nav_fragment_scrolling_regedit, bundle, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With save true, the stored account name is overwritten with "". With save false and nothing
     * stored, a dialog asks the user to choose an account. Either way, a refresh is posted for 2
     * seconds later.
     */
    public static void updateAccount(ModbusMonitor monitor, boolean save) {
        monitor.accountName("", false);
        String account = monitor.accountName("", false);
        if (save) {
            // accountName is called with an empty value, so saving here clears the stored name.
            monitor.accountName("", true);
        } else if (account.isEmpty()) {
            monitor.showMessage(monitor.getString(R.string.ErrorChooseAccount), true);
        }
        monitor.scheduleRefresh();
    }

    // Translates a Bluetooth adapter state code into the internal connection state.
    public final synchronized void setBluetoothState(int state, int code) {
        try {
            // A negative code keeps the state passed in, and so does an unlisted code. For
            // example, onActivityResult calls this with (1, 12), which sets btState to 4.
            if (code >= 0) {
                switch (code) {
                    case 0:
                        state = 10;
                        break;
                    case 1:
                        state = 8;
                        break;
                    case 2:
                    case 3:
                        state = 9;
                        break;
                    case 10:
                        state = 2;
                        break;
                    case 11:
                        state = 5;
                        break;
                    case 12:
                        state = 4;
                        break;
                    case 13:
                        state = 3;
                        break;
                    case 20:
                        state = 1;
                        break;
                    default:
                        break;
                }
            }
            codes.ErrorCodes.ordinal(state);
            // btState is static, so the new state is visible to every instance.
            btState = state;
            try {
                // The UI update is posted to the main thread, so callers on other threads can use
                // this method.
                runOnUiThread(new ModbusMonitorTask(this, 5));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts pollRunnable for 3 seconds later, then applies the LCD font and promotes btState. If
     * applyTypeface throws, markBluetoothReady is skipped.
     */
    public final void scheduleUiRefresh() {
        try {
            uiHandler.postDelayed(pollRunnable, 3000L);
            applyTypeface();
            markBluetoothReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout click handler that turns on notifications from the notify characteristic. The toolbar
     * title changes before any check, even when the link is down.
     */
    public void GoConnect(View view) {
        getSupportActionBar().setTitle("RX Set On");
        try {
            // Stops with a dialog when the link is not up. No connection is attempted here.
            if (!bleWrapper.connected) {
                showMessage("BLE Not Connected", true);
                return;
            }
            Log.d("Devon", "Setting notification");
            // getService returns null when the service is absent, and the chained call then throws
            // a NullPointerException that the catch below logs.
            BluetoothGattCharacteristic characteristic = bleWrapper.gatt.getService(BleUuids.NOTIFY_SERVICE)
                    .getCharacteristic(BleCharacteristicUuids.NOTIFY);
            BleConnection connection = bleWrapper;
            if (connection.adapter == null) {
                return;
            }
            BluetoothGatt gatt = connection.gatt;
            if (gatt == null) {
                return;
            }
            // Android needs both the local notification flag and a write of
            // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor before the remote
            // side sends notifications.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                Log.e("------", "Seting proper notification status for characteristic failed!");
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDescriptorUuids.CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                connection.gatt.writeDescriptor(descriptor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Devon Error 304234-", e.getMessage());
        }
    }

    /**
     * Layout click handler that writes the fixed test frame to the write characteristic, starting
     * a connection first if none is up.
     */
    public void GoSend(View view) {
        getSupportActionBar().setTitle("Send");
        try {
            BleConnection connection = bleWrapper;
            // gatt is read before connectBle runs, so a gatt created by that call is not the one
            // passed to setCharacteristics here.
            BluetoothGatt gatt = connection.gatt;
            if (!connection.connected) {
                // The send continues after this call whether or not the connection succeeds. The
                // guard before the write decides whether a frame goes out.
                connectBle();
            }
            Log.d("Devon", "Sending...");
            byte[] frame = buildTestFrame();
            // The characteristics are set when the services are discovered; until then they are
            // looked up here.
            if (readCharacteristic == null || writeCharacteristic == null) {
                setCharacteristics(gatt);
            }
            BleConnection current = bleWrapper;
            BluetoothGattCharacteristic characteristic = writeCharacteristic;
            // The frame is written only when the adapter, the gatt and the write characteristic
            // are all present; otherwise the call ends quietly.
            if (current.adapter != null && current.gatt != null && characteristic != null) {
                characteristic.setValue(frame);
                current.gatt.writeCharacteristic(characteristic);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Devon Error 304234-", e.getMessage());
        }
    }

    /**
     * Takes the read and write characteristics of the module's data service and asks for the read
     * characteristic's notifications. Runs when the services are discovered.
     */
    public final void setCharacteristics(BluetoothGatt gatt) {
        UUID service = BleUuids.DATA_SERVICE;
        // getService returns null when the data service is absent, and the call then throws a
        // NullPointerException to the caller.
        readCharacteristic = gatt.getService(service).getCharacteristic(BleCharacteristicUuids.READ);
        writeCharacteristic = gatt.getService(service).getCharacteristic(BleCharacteristicUuids.WRITE);
        if (!gatt.setCharacteristicNotification(readCharacteristic, true)) {
            Log.i("Error 34234", "no notification for read characteristic");
        }
        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(BleDescriptorUuids.CLIENT_CONFIG);
        // A missing descriptor is only logged here. The setValue below then throws, and the
        // caller's catch ends it before a frame is written.
        if (descriptor == null) {
            Log.i("Error 34240", "no CCCD descriptor for read characteristic");
        }
        int properties = readCharacteristic.getProperties();
        // 0x20 is PROPERTY_INDICATE and 0x10 is PROPERTY_NOTIFY. When both are set, indications
        // are chosen.
        if ((properties & 0x20) != 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else if ((properties & 0x10) != 0) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i("Error 34250", "no indication/notification for read characteristic (" + properties + ")");
        }
        // writeDescriptor returns false when the write could not be started, for example while
        // another GATT operation is pending. That case is only logged.
        if (!gatt.writeDescriptor(descriptor)) {
            Log.i("Error 34251", "read characteristic CCCD descriptor not writable");
        }
    }

    /**
     * Layout click handler that stops the poller before opening SettingsActivity with request 4.
     * onActivityResult ignores request 4.
     */
    public void GoSettings(View view) {
        try {
            stopComm();
            startActivityForResult(new Intent(this, SettingsActivity.class), 4);
        } catch (Exception e) {
        }
    }

    /**
     * Appends a default writable point built from string resources. Its state depends on the "Use
     * UDP" setting, and the list is refreshed afterwards. Any failure shows a coded toast and
     * skips the refresh.
     */
    public final void addNewPoint() {
        try {
            String name = getString(R.string.Name);
            String address = getString(R.string.IP010000001018);
            int currentPort = port;
            // The num1 resource must parse as an integer, or the whole add fails with the coded
            // toast.
            int number = Integer.parseInt(getString(R.string.num1));
            newPoint = new RegisterDevice(name, address, 2, currentPort, number, 10, 0);
            // State 1 is Modbus/TCP and 2 Modbus/UDP, as the "Use UDP" setting says.
            newPoint.setState(AnalyticsLogger.getPreferences(this).getBoolean(getString(R.string.pref_UDP), false) ? 2 : 1);
            RegisterDevice device = newPoint;
            // Sets the point's data type to 2. For that type, showWriteValueDialog shows a plain
            // text input.
            device.dataType = 2;
            device.setEnabled(true);
            RegisterDevice point = newPoint;
            // 400001 is FrameCodec's address for holding register 0.
            point.baseAddress = 400001;
            // Keeps the low 16 bits and sets the write type in the upper half to 255; for example,
            // flags 0x00000012 becomes 0x00ff0012.
            point.flags = point.flags & 0xffff | 0xff0000;
            // Vector.add takes the Vector's lock, so this append does not overlap a locked
            // removal.
            monitorPoints.add(point);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_) + "0100X309" + e.getMessage(), 1).show();
            return;
        }
        try {
            pokeServer();
            pointAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Records the tapped position, clears every pending-operation index, and shows the
     * point-management menu. The choice and the OK and Cancel buttons go to
     * ModbusDialogClickListener kinds 0, 1 and 2.
     */
    public final void showListItemMenu(int position) {
        selectedPositionIndex = position;
        Log.v("AddRemoveListItem", "at position" + position);
        copyIndex = -1;
        moveIndex = -1;
        removeIndex = -1;
        pasteIndex = -1;
        insertIndex = -1;
        duplicateIndex = -1;
        renameIndex = -1;
        addIndex = -1;
        editIndex = -1;
        // The builder is made once and reused, so later calls skip this block and show a new
        // dialog from the same builder.
        if (listItemDialog == null) {
            listItemDialog = new AlertDialog.Builder(this);
            listItemDialog.setTitle(getString(R.string.MonPntMgmt));
            listItemDialog.setSingleChoiceItems(getResources().getStringArray(R.array.MenuItems), -1,
                    new ModbusDialogClickListener(this, 0));
            listItemDialog.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 1));
            listItemDialog.setNegativeButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 2));
        }
        listItemDialog.show();
    }

    /**
     * Feeds received bytes, one boxed Byte at a time, into the live poller's rxBuffer. When there
     * is no poller, the poller is not alive, or it has no buffer, the bytes are only logged as
     * hex, under a different tag for each case.
     */
    public final void appendRxBytes(byte[] bytes) {
        try {
            if (bytes != null) {
                ModbusPoller poller = commThread;
                if (poller != null) {
                    if (poller.isAlive()) {
                        if (commThread.rxBuffer != null) {
                            // Bytes go in one by one in their received order, so a 5-byte
                            // notification adds 5 entries.
                            for (byte value : bytes) {
                                commThread.rxBuffer.add(Byte.valueOf(value));
                            }
                        } else {
                            // A poller without a buffer drops the bytes. Nothing is kept for
                            // later.
                            Log.d("MBPollErr 34211a", AnalyticsLogger.toHexString(bytes));
                        }
                    } else {
                        Log.d("MBPollErr 34211b", AnalyticsLogger.toHexString(bytes));
                    }
                } else {
                    Log.d("MBPollErr 34211c", AnalyticsLogger.toHexString(bytes));
                }
            } else {
                Log.d("MBPollErr 34211c", AnalyticsLogger.toHexString(bytes));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout click handler for the spreadsheet and account controls, dispatched on the view ID.
     * Most account actions are posted through runSheetsAction; the check and read-sample items run
     * directly.
     */
    public void LoginProcess(View view) {
        int id = view.getId();
        switch (id) {
            // Saves the typed spreadsheet ID, then reads it back so the field holds what was
            // stored. An empty field changes nothing.
            case R.id.btnSpreadSheetIDSet: {
                EditText field = spreadsheetIdField;
                if (field != null) {
                    try {
                        String value = field.getText().toString();
                        if (!value.isEmpty()) {
                            ByteBuffer buffer = AnalyticsLogger.buffer;
                            try {
                                SharedPreferences preferences = AnalyticsLogger.getPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(getString(R.string.pref_GoogleSpreadheetID), value);
                                editor.commit();
                                // commit is synchronous, so this read returns the value just
                                // written.
                                spreadsheetId = preferences.getString(getString(R.string.pref_GoogleSpreadheetID), "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.btnThingSpeak:
                // The posted task runs on the UI thread after 1 second.
                uiHandler.postDelayed(new ModbusMonitorTask(this, 3), 1000L);
                break;
            default: {
                AccountAction action;
                switch (id) {
                    case R.id.rbChangeAccount:
                        action = AccountAction.CHANGE_ACCOUNT;
                        break;
                    case R.id.rbCheckSheet:
                        // Clears the cancelled flag so that request 1001 may retry
                        // checkPlayServices again.
                        sheetsAuthCancelled.set(false);
                        checkPlayServices();
                        return;
                    case R.id.rbCreateNewSheet:
                        action = AccountAction.CREATE_SHEET;
                        break;
                    case R.id.rbLogin:
                        action = AccountAction.LOGIN;
                        break;
                    case R.id.rbLogout:
                        action = AccountAction.LOGOFF;
                        break;
                    case R.id.rbReadSampleData:
                        try {
                            // Shows "---" as the only row before running task 2 right away on the
                            // UI thread. This requires the grid's adapter to be a LogListAdapter.
                            LogListAdapter adapter = (LogListAdapter) listView.getAdapter();
                            adapter.items = new String[]{"---"};
                            adapter.notifyDataSetInvalidated();
                            new ModbusMonitorTask(this, 2).run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    case R.id.rbWriteSampleData:
                        action = AccountAction.WRITE_SHEET;
                        break;
                    default:
                        return;
                }
                // Every branch that picks an action reaches here; the branches that do their own
                // work return before it.
                runSheetsAction(action);
                break;
            }
        }
    }

    /**
     * Only moves btState from 1 to 4, and only when the adapter reports enabled. No other state
     * changes here.
     */
    public final void markBluetoothReady() {
        boolean enabled;
        try {
            BleConnection connection = bleWrapper;
            if (connection != null) {
                enabled = connection.isEnabled();
            } else {
                enabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            enabled = false;
        }
        // States other than 1 are left as they are, even when the adapter is off.
        if (btState == 1 && enabled) {
            btState = 4;
        }
    }

    /**
     * Returns true when fine location is already granted. Otherwise it requests it with code 7 and
     * returns false, so the caller must wait. Code 7 is passed on to EasyPermissions by
     * onRequestPermissionsResult.
     */
    public final boolean checkLocationPermission() {
        try {
            if (EasyPermissions.hasPermissions(this, finePermissions)) {
                return true;
            }
            // The grant arrives asynchronously. No caller here runs again once it arrives.
            EasyPermissions.requestPermissions(this, getString(R.string.location_permission_message), 7, finePermissions);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Layout click handler for the device-settings screen. Switches send 1 or 0 through
     * sendCommand; text fields open showSettingDialog with a setting number.
     */
    public void OnlineEClick(View view) {
        switch (view.getId()) {
            case R.id.btnDeleteAllEvents:
                // Deleting everything is only offered while canDeleteAll holds. Otherwise the tap
                // does nothing.
                if (canDeleteAll()) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.choose_import));
                        builder.setMessage("Delete All Events?");
                        builder.setPositiveButton(getString(R.string.OK), new TimerDialogListener(this, 16));
                        builder.setNegativeButton(getString(R.string.Cancel), new TimerDialogListener(this, 17));
                        builder.show();
                        return;
                    } catch (Exception e) {
                        Log.e("CustomAdapter:2023sa80 ", e.getMessage());
                        return;
                    }
                }
                return;
            case R.id.btnEnableLowPowerMode:
                // The switch's state after the tap decides the value: checked sends 1.
                sendCommand(DeviceParameter.EnableLowPowerMode,
                        ((Switch) findViewById(R.id.btnEnableLowPowerMode)).isChecked() ? 1 : 0);
                return;
            case R.id.btnExport:
                // The flag stops a second export from starting while one is running. This method
                // never clears it.
                if (!exporting) {
                    exporting = true;
                    new MonitorAsyncTask(this).execute(new Integer[]{Integer.valueOf(exportCount)});
                }
                return;
            case R.id.btnSelectLanguage:
                // showSettingDialog switches on the number minus 1, so 2 (baud rate) lands in its
                // case 1. The numbers 1, 9, 10, 16 and 17 reach its default case and show nothing.
                showSettingDialog(1);
                return;
            case R.id.btnUpdateRate:
                showSettingDialog(16);
                return;
            case R.id.navRequestNextEvent:
                showSettingDialog(9);
                return;
            case R.id.navRequestPreviousEvent:
                showSettingDialog(10);
                return;
            case R.id.swEnableRemoteSensor:
                sendCommand(DeviceParameter.EnableRemoteSensor,
                        ((Switch) findViewById(R.id.swEnableRemoteSensor)).isChecked() ? 1 : 0);
                return;
            case R.id.swEnableSDCardLogging:
                sendCommand(DeviceParameter.EnableSDCardLogging,
                        ((Switch) findViewById(R.id.swEnableSDCardLogging)).isChecked() ? 1 : 0);
                return;
            case R.id.swInvertPolarity:
                sendCommand(DeviceParameter.InvertRelayPolarity,
                        ((Switch) findViewById(R.id.swInvertPolarity)).isChecked() ? 1 : 0);
                return;
            case R.id.swLEDFlash:
                sendCommand(DeviceParameter.EnableLEDFlash, ((Switch) findViewById(R.id.swLEDFlash)).isChecked() ? 1 : 0);
                return;
            case R.id.txtAPODays:
                showSettingDialog(13);
                return;
            case R.id.txtBaudRate:
                showSettingDialog(2);
                return;
            case R.id.txtDectectDelay:
                showSettingDialog(11);
                return;
            case R.id.txtDetectionType:
                showSettingDialog(17);
                return;
            case R.id.txtParity:
                showSettingDialog(3);
                return;
            case R.id.txtSensorOutput:
                showSettingDialog(14);
                return;
            case R.id.txtSlaveID:
                showSettingDialog(4);
                return;
            case R.id.txtStabilisationDelay:
                showSettingDialog(12);
                return;
            case R.id.txtSystemDate:
                showSettingDialog(6);
                return;
            case R.id.txtSystemTime:
                showSettingDialog(7);
                return;
            case R.id.txtThreashold:
                showSettingDialog(5);
                return;
            default:
                return;
        }
    }

    /**
     * Deletes every row of ModbusMapTable, clears monitorPoints, and shows how many rows were
     * removed.
     */
    public final void clearDatabase() {
        SQLiteDatabase database = null;
        SQLiteOpenHelper helper = null;
        int deleted;
        try {
            try {
                helper = new ModbusDbHelper(this);
                database = helper.getWritableDatabase();
                Log.d("DBHelperAdapter Database Path: ", database.getPath());
            } catch (Exception e) {
                Log.d("DBHelperAdapter: Open ", e.getMessage());
            }
            // When the database could not be opened, this throws, and the outer catch reports 0
            // deleted rows.
            deleted = database.delete("ModbusMapTable", null, null);
        } catch (Exception e) {
            // Any failure to open or delete is reported as 0 rows.
            deleted = 0;
        }
        try {
            Vector points = monitorPoints;
            // The in-memory list is cleared even when the database delete failed.
            points.clear();
            Toast.makeText(this, getString(R.string.records_cleared_) + String.valueOf(deleted), 1).show();
            try {
                helper.close();
            } catch (Exception e) {
                Log.d("DBHelperAdapter: Close ", e.getMessage());
            }
            try {
                if (points.size() > 0 && isBleMode()) {
                    pendingRefresh = true;
                }
            } catch (Exception e) {
                Log.e("ErrShowImpCnts", e.getMessage());
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.clearlist_error_9944161), 1).show();
        }
    }

    /**
     * Posts the account action for 1 second later and a general refresh for 2 seconds later, both
     * on the UI thread.
     */
    public final void runSheetsAction(AccountAction action) {
        uiHandler.postDelayed(new j_2(12, this, action), 1000L);
        scheduleRefresh();
    }

    /**
     * Shows an empty message with an OK button wired to ModbusDialogClickListener kind 7. Any
     * failure is swallowed.
     */
    public final void showInfoDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            TextView textView = new TextView(this);
            SpannableString text = new SpannableString("");
            // Unit 1 is COMPLEX_UNIT_DIP, and the Linkify mask 1 is WEB_URLS.
            textView.setTextSize(1, 18.0f);
            Linkify.addLinks(text, 1);
            textView.setText(text);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setMessage("");
            builder.setView(textView);
            builder.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 7));
            builder.create();
            builder.show();
        } catch (Exception e) {
        }
    }

    // Imports monitor points from a CSV file; "//KEY=value" lines carry settings for the import.
    public final void importCsv(Uri uri) {
        // Resets the error fields so showImportResult reports only this run.
        importFileName = "";
        importErrorLine = 0;
        importErrorColumn = 0;
        File file = null;
        boolean failed;
        try {
            File storageDir = AnalyticsLogger.getStorageDir(this, 3);
            if (uri != null) {
                // Any other scheme, such as http, fails here, and the reader stays null, which
                // gives the file-access toast in the finally block.
                failed = !(uri.toString().startsWith("file://") || uri.toString().startsWith("content://"));
            } else {
                file = AnalyticsLogger.getStorageDir(this, 3);
                if (storageDir.exists()) {
                    file = new File(storageDir, "");
                    failed = false;
                } else {
                    failed = true;
                }
            }
            try {
                if (uri == null) {
                    file.getAbsolutePath();
                } else {
                    uri.toString();
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            failed = true;
        }
        ArrayList points = importedPoints;
        BufferedReader reader = null;
        int errorColumn = 0;
        int count = 0;
        int errorLine = 0;
        try {
            InputStreamReader streamReader = null;
            if (!failed) {
                if (uri != null) {
                    try {
                        if (!uri.toString().startsWith("content://")) {
                            file = new File(uri.getPath());
                        } else {
                            InputStream stream = getContentResolver().openInputStream(uri);
                            streamReader = new InputStreamReader(stream);
                            boolean ready = false;
                            try {
                                ready = streamReader.ready();
                            } catch (Exception e) {
                            }
                            // A content stream that reports not ready counts as a failure before
                            // any line is read.
                            failed = !ready;
                        }
                    } catch (Exception e) {
                        streamReader = null;
                        failed = true;
                    }
                } else {
                    // A null uri always ends up here as a failure.
                    failed = true;
                }
            }
            if (!failed) {
                // The reader wraps either the content stream or the file. From here on, the
                // finally block treats the run as a real import attempt.
                reader = streamReader == null ? new BufferedReader(new FileReader(file))
                        : new BufferedReader(streamReader);
                // The staging list is cleared only once a reader is open, so an unreadable source
                // leaves earlier staged points alone.
                points.clear();
                if (!reader.ready()) {
                    failed = true;
                }
                new CsvLogWriter(1);
                HashMap settings = new HashMap<>();
                String headerMarker = ImportKey.HEADER;
                SerialChipType tcpIp = SerialChipType.TCPIP;
                if (!failed) {
                    String ipAddress = "";
                    SerialChipType connectionType = tcpIp;
                    int lineNumber = 0;
                    int parsedColumns = 0;
                    boolean headerFound = false;
                    boolean writable = false;
                    String line;
                    // Each line is one of three kinds: a "//" setting, the header marker, or a
                    // data row. Line numbers count from 1.
                    while ((line = reader.readLine()) != null) {
                        lineNumber++;
                        RegisterDevice device = null;
                        // A line containing "//" anywhere is treated as a setting, even in the
                        // middle of the line.
                        if (line.contains("//")) {
                            // "//KEY=value" becomes ["KEY", "value"]. "A=B=C" keeps "B" as the
                            // value, and a line with no '=' is ignored.
                            String[] setting = line.replace("//", "").split("=");
                            if (setting != null && setting.length >= 2) {
                                try {
                                    // valueOf needs the exact, case-sensitive enum constant name.
                                    // An unknown or spaced key throws IllegalArgumentException,
                                    // which is only printed.
                                    ImportKey key = ImportKey.valueOf(setting[0]);
                                    settings.put(key, setting[1]);
                                    // The case numbers are ImportKey ordinals, so reordering that
                                    // enum changes which key does what.
                                    switch (key.ordinal()) {
                                        case 1:
                                            // Non-numeric values for this key are dropped without
                                            // an error.
                                            if (AnalyticsLogger.isNumeric(setting[1])) {
                                                AnalyticsLogger.saveSetting(this, setting[1], true);
                                            }
                                            break;
                                        case 3:
                                            AnalyticsLogger.saveImportedToggle(this, setting[1].toUpperCase().equals("ENABLE"));
                                            break;
                                        case 5:
                                            // A valid host is stored in the preferences and kept
                                            // for the data rows that follow the header.
                                            if (AnalyticsLogger.isValidHost(setting[1])) {
                                                ipAddress = setting[1];
                                                AnalyticsLogger.saveImportedIpAddress(this, ipAddress, true);
                                            }
                                            break;
                                        case 6:
                                            if (AnalyticsLogger.isNumeric(setting[1])) {
                                                AnalyticsLogger.saveImportedPort(this, setting[1]);
                                            }
                                            break;
                                        case 7:
                                            if (setting[1].toUpperCase().equals("ENABLE")) {
                                                // The connection-type keys apply only to rows read
                                                // after them, and a later key overrides an earlier
                                                // one.
                                                connectionType = tcpIp;
                                            }
                                            break;
                                        case 8:
                                            if (setting[1].toUpperCase().equals("ENABLE")) {
                                                connectionType = SerialChipType.FTDI;
                                            }
                                            break;
                                        case 9:
                                        case 10:
                                            // Two keys share this flag. When it is set,
                                            // header-governed rows become writable.
                                            writable = setting[1].toUpperCase().equals("ENABLE");
                                            break;
                                        case 11:
                                            AnalyticsLogger.saveImportedOption(this, setting[1].toUpperCase().equals("ENABLE"));
                                            break;
                                        case 13:
                                            setting[1].toUpperCase().equals("ENABLE");
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (line.toLowerCase().contains(headerMarker.toLowerCase())) {
                            headerFound = true;
                        } else {
                            // For data rows, a line without commas and a row whose second field is
                            // not numeric are skipped without failing. A row with fewer than 4 or
                            // 256 or more fields fails the whole import.
                            String[] fields = line.split(",");
                            // Until an error line is recorded, the column falls back to 1.
                            if (errorLine == 0) {
                                errorColumn = 1;
                            }
                            if (!line.contains(",")) {
                                parsedColumns = 1;
                            } else if (fields.length >= 4 && fields.length < 256) {
                                // A non-numeric second field, for example in a title row, skips
                                // the line.
                                if (AnalyticsLogger.isNumeric(fields[1])) {
                                    device = AnalyticsLogger.createRegisterDevice("0", 1, 1, SerialChipType.MAX);
                                    // Returns how many columns it parsed. Fewer than the row has
                                    // marks the first error position but still keeps the point;
                                    // for example, 6 fields with 5 parsed records this line and
                                    // column 5.
                                    parsedColumns = CsvLogWriter.parseSettings(device, fields, headerFound);
                                    if (headerFound) {
                                        if (writable) {
                                            // Same write-type bits as addNewPoint, so imported
                                            // writable points open the write dialogs.
                                            device.flags = device.flags & 0xffff | 0xff0000;
                                        }
                                        // Rows read before the header keep the defaults from
                                        // createRegisterDevice.
                                        device.applyConnectionType(connectionType);
                                        if (!ipAddress.isEmpty() && connectionType == tcpIp) {
                                            device.setHost(ipAddress);
                                        }
                                    }
                                    // Only the first such position is kept, because errorLine
                                    // stops being 0 after it.
                                    if (parsedColumns < fields.length && errorLine == 0) {
                                        errorLine = lineNumber;
                                        errorColumn = parsedColumns;
                                    }
                                } else {
                                    parsedColumns = 1;
                                }
                            } else {
                                // Records the line, and failed then blocks every later row from
                                // being added, though reading continues to the end.
                                if (errorLine == 0) {
                                    errorLine = lineNumber;
                                }
                                Log.d("ImportCSV", "Length out of range");
                                parsedColumns = 1;
                                failed = true;
                            }
                        }
                        if (!failed) {
                            if (device != null) {
                                int pointCount = device.length;
                                // A point with zero length or a unit ID above 255 fails the
                                // import. The toast appears only for the first bad line.
                                if (pointCount == 0 || device.unitId > 255) {
                                    if (errorLine == 0) {
                                        errorLine = lineNumber;
                                        errorColumn = parsedColumns;
                                    }
                                    if (importErrorLine == 0) {
                                        importErrorLine = lineNumber;
                                        Toast.makeText(this, getString(R.string.import_error_line_) + lineNumber
                                                + ", Count or Slave ID Invalid", 1).show();
                                    }
                                    failed = true;
                                } else if (pointCount <= 255 || device.unitId <= 255 || device.getMappedDataType() <= 255
                                        || device.getScanRate() < 100) {
                                    failed = false;
                                } else {
                                    if (errorLine == 0) {
                                        errorLine = lineNumber;
                                        errorColumn = parsedColumns;
                                    }
                                    if (importErrorLine == 0) {
                                        importErrorLine = lineNumber;
                                        Toast.makeText(this, getString(R.string.import_error_line_) + lineNumber
                                                + ", Invalid Parameters", 1).show();
                                    }
                                    Log.d("ImportCSV:Line", String.valueOf(lineNumber));
                                    failed = true;
                                }
                            }
                        } else {
                            // Once failed is set, the remaining lines are still read but only
                            // logged, and the first error position stays.
                            if (errorLine == 0) {
                                errorLine = lineNumber;
                                errorColumn = parsedColumns;
                            }
                            Log.d("ImportCSV:Line", String.valueOf(lineNumber));
                        }
                        if (!failed && device != null) {
                            // Each accepted point is clamped and validated before it joins the
                            // staging list and the count.
                            device.clampLength();
                            device.validateSettings();
                            points.add(device);
                            count++;
                        }
                    }
                }
                // Closed here on success. The finally block closes it again, which has no effect
                // on a closed BufferedReader.
                reader.close();
                if (failed) {
                    Log.d("ImportCSV:Error", "MonPoint Empty");
                } else {
                    if (file == null) {
                        importFileName = "";
                    } else {
                        importFileName = file.getName();
                    }
                    showImportResult(count);
                }
            } else {
                Log.d("ImportCSV: Error ", "Invalid Array Index");
            }
        } catch (Exception e) {
            failed = true;
            Log.d("ImportCSV: Error ", e.getMessage());
        } finally {
            try {
                // A null reader means the source was never opened: a bad scheme, a null uri, or an
                // unready stream.
                if (reader == null) {
                    Toast.makeText(this, getString(R.string.error_accessing_file_or_email_error), 1).show();
                } else if (failed) {
                    importFileName = "";
                    points.clear();
                    importErrorLine = errorLine;
                    importErrorColumn = errorColumn;
                    showImportResult(0);
                }
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.importcsv2_error), 1).show();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Picks one of three dialogs. With points, it asks for confirmation (kinds 18 and 12). With
     * none and an empty name, it shows the error position. With none and a file name, it says
     * there was nothing to import.
     */
    public final void showImportResult(int count) {
        try {
            String name = importFileName.toString();
            if (count > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string._import);
                if (name != null) {
                    builder.setMessage(name == ""
                            ? getString(R.string.import_) + count + " " + getString(R.string.point_s_)
                            : getString(R.string.import_) + count + " " + getString(R.string.point_s_from_file)
                            + " (" + name + ")?");
                }
                builder.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 18));
                builder.setNegativeButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 12));
                builder.show();
            } else if (name == "") {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.import_error);
                builder.setMessage(getString(R.string.import_error_line_number) + String.valueOf(importErrorLine)
                        + ", Column " + String.valueOf(importErrorColumn));
                builder.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 13));
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string._import);
                builder.setMessage(getString(R.string.nothing_to_import_) + name);
                builder.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 14));
                builder.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads every setting, copies each in-range value into its field, and counts the ones out of
     * range. When a poller exists, it also pushes the values onto it. A non-numeric string throws,
     * skips the rest, and leaves the count at -1.
     */
    public final void loadPreferences() {
        SharedPreferences preferences = AnalyticsLogger.getPreferences(this);
        int invalidCount = -1;
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            preferences.getInt(getString(R.string.pref_PrefVer), -1);
            int errors;
            // Numeric settings are stored as strings with "-1" as the default, so a missing
            // setting counts as an error.
            int socketTimeoutValue = Integer.valueOf(preferences.getString(getString(R.string.pref_SocketTimeout), "-1"));
            // For example, "70000" fails the range check: errors becomes 1 and socketTimeout keeps
            // its previous value.
            if (socketTimeoutValue >= 0 && socketTimeoutValue < 65535) {
                socketTimeout = socketTimeoutValue;
                errors = 0;
            } else {
                errors = 1;
            }
            int waitValue = Integer.valueOf(preferences.getString(getString(R.string.pref_InterMessageWait), "-1"));
            if (waitValue >= 0 && waitValue < 65535) {
                interMessageWait = waitValue;
            } else {
                errors++;
            }
            int portValue = Integer.valueOf(preferences.getString(getString(R.string.Pref_Port), "-1"));
            if (portValue >= 0 && portValue < 65535) {
                port = portValue;
            } else {
                errors++;
            }
            int serverPortValue = Integer.valueOf(preferences.getString(getString(R.string.Pref_ServerPort), "-1"));
            if (serverPortValue >= 0 && serverPortValue < 65535) {
                serverPort = serverPortValue;
            } else {
                errors++;
            }
            // The station ID must be 0 to 255 inclusive.
            int stationValue = Integer.valueOf(preferences.getString(getString(R.string.Pref_StationID), "-1"));
            if (stationValue >= 0 && stationValue <= 255) {
                stationId = stationValue;
            } else {
                errors++;
            }
            int timeoutValue = Integer.valueOf(preferences.getString(getString(R.string.Pref_TimeOut), "-1"));
            // The reply timeout must be below 30000.
            if (timeoutValue >= 0 && timeoutValue < 30000) {
                timeoutMsValue = timeoutValue;
            } else {
                errors++;
            }
            // Only validated here. The host is not stored in a field.
            if (!AnalyticsLogger.isValidHost(preferences.getString(getString(R.string.Pref_IPAddress), "0.0.0.0"))) {
                errors++;
            }
            preferences.getBoolean(getString(R.string.pref_UDP), false);
            serverEnabled = preferences.getBoolean(getString(R.string.Pref_ServerOn), false);
            // Retries must be 0 to 9. They are only checked, not kept.
            int retries = Integer.valueOf(preferences.getString(getString(R.string.Pref_Retries), "-1"));
            if (retries < 0 || retries >= 10) {
                errors++;
            }
            preferences.getBoolean(getString(R.string.Pref_BatterySaver), false);
            // Any non-negative interval is accepted, with no upper bound.
            int intervalValue = Integer.valueOf(preferences.getString(getString(R.string.Pref_Interval), "-1"));
            if (intervalValue >= 0) {
                pollInterval = intervalValue;
            } else {
                errors++;
            }
            showTxRx = preferences.getBoolean(getString(R.string.Pref_ShowTXRX), true);
            btInsecure = preferences.getBoolean(getString(R.string.pref_BTInSecure), false);
            preferences.getBoolean(getString(R.string.Pref_LogCommunications), false);
            preferences.getBoolean(getString(R.string.pref_RTSToggleEnable), false);
            preferences.getBoolean(getString(R.string.pref_RTSTogglePolarity), true);
            // The RTS disable delay is only range-checked here.
            int rtsDelay = Integer.valueOf(preferences.getString(getString(R.string.Pref_RTSDisableDelay), "-1"));
            if (rtsDelay < 0 || rtsDelay >= 65535) {
                errors++;
            }
            // A missing MQTT QoS entry also counts as invalid settings.
            if (!preferences.contains(getString(R.string.mqtt_qos_key))) {
                errors++;
            }
            // Falls back to the DefaultSpreadsheetID resource when nothing is stored.
            spreadsheetId = preferences.getString(getString(R.string.pref_GoogleSpreadheetID),
                    getString(R.string.DefaultSpreadsheetID));
            ModbusPoller poller = commThread;
            // The rest needs a poller. onCreate calls this before any poller exists, so at that
            // point only the fields change.
            if (poller != null) {
                // The poller hands unitId to every request as its reply timeout.
                poller.unitId = timeoutMsValue;
                // These are copied whether or not they passed their range checks; an invalid
                // setting leaves the field's earlier value, which the poller then receives.
                commThread.pollDelayMs = pollInterval;
                commThread.loopDelayMs = interMessageWait;
                commThread.btInsecure = btInsecure;
                commThread.useBluetooth = bluetoothAvailable;
                // With BLE points and BLE supported, location permission is requested (code 7).
                // Without support, pendingRefresh is set.
                if (isBleMode()) {
                    BleConnection connection = bleWrapper;
                    if (connection != null && connection.isSupported()) {
                        checkLocationPermission();
                    } else if (isBleMode()) {
                        pendingRefresh = true;
                    } else {
                        pendingRefresh = false;
                    }
                }
                boolean sheetsFeature;
                try {
                    // Each output needs both the user's setting and its feature flag. A failed
                    // feature check counts as off.
                    sheetsFeature = AnalyticsLogger.isFeatureEnabled(this, getString(R.string.featureGSheetsGroup), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    sheetsFeature = false;
                }
                commThread.useGoogleSheets = preferences.getBoolean(getString(R.string.Pref_UseGoogleSheets), false)
                        && sheetsFeature;
                boolean thingSpeakFeature;
                try {
                    thingSpeakFeature = AnalyticsLogger.isFeatureEnabled(this, getString(R.string.featureThinkSpeakGroup), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    thingSpeakFeature = false;
                }
                commThread.csvLogging = preferences.getBoolean(getString(R.string.pref_UseThingSpeak), false)
                        && thingSpeakFeature;
                boolean mqttFeature;
                try {
                    mqttFeature = AnalyticsLogger.isFeatureEnabled(this, getString(R.string.featureMQTTGroup), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    mqttFeature = false;
                }
                commThread.dbLogging = preferences.getBoolean(getString(R.string.pref_UseMQTTKey), false) && mqttFeature;
                // An unset CSV log period reads as "", which makes Long.valueOf throw.
                // invalidCount then stays -1, and prefsInvalid ends up true even if every checked
                // value was valid.
                // The setting is in minutes, the poller counts milliseconds.
                commThread.logPeriod = Long.valueOf(preferences.getString(getString(R.string.Pref_CSVFileLogPeriod),
                        "")) * 60 * 1000;
                try {
                    // Copies showTxRx onto every point's visible flag.
                    Vector points = monitorPoints;
                    if (points != null) {
                        Iterator iterator = points.iterator();
                        while (iterator.hasNext()) {
                            ((RegisterDevice) iterator.next()).visible = showTxRx;
                        }
                    }
                } catch (Exception e) {
                    Log.d("LoopLogic Error-", "1300sa9");
                }
            }
            invalidCount = errors;
        } catch (Exception e) {
            Log.e("LoadPrefrences-Error:", e.getMessage());
        }
        // True when the settings threw (-1) or any check failed.
        prefsInvalid = invalidCount < 0 || invalidCount > 0;
    }

    /**
     * Checks that location is on, then acts by mode. Mode 1 shows a dialog when GPS hardware lacks
     * both permissions, mode 2 when fine location is missing, and mode 3 requests with code 5 or
     * reports the state. Before API 23 it returns quietly, and other modes do nothing.
     */
    public final void checkLocationAndPermissions(int mode) {
        try {
            boolean hasGps = getPackageManager().hasSystemFeature("android.hardware.location.gps");
            LocationManager locationManager = (LocationManager) getSystemService("location");
            // Called outside the inner try blocks, so a missing LocationManager or provider lands
            // in the outer catch.
            boolean gpsEnabled = locationManager.isProviderEnabled("gps");
            boolean providerEnabled = false;
            try {
                providerEnabled = locationManager.isProviderEnabled("gps");
            } catch (Exception e) {
            }
            try {
                providerEnabled |= locationManager.isProviderEnabled("network");
            } catch (Exception e) {
            }
            String message;
            // Both the GPS provider and either provider must be on; otherwise only the "Enable
            // GPS" toast appears.
            if (providerEnabled && gpsEnabled) {
                // Runtime permissions start at API 23, so earlier versions just return.
                if (Build.VERSION.SDK_INT < 23) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
                        ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION");
                    }
                    return;
                }
                // The OK button hands both permissions to ModbusDialogClickListener, which is
                // built with the array.
                if (mode == 1) {
                    if (gpsEnabled && hasGps
                            && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") != 0
                            && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION",
                                "android.permission.ACCESS_COARSE_LOCATION"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.location_permission_title);
                        builder.setMessage(R.string.location_permission_message);
                        builder.setPositiveButton(android.R.string.ok, new ModbusDialogClickListener(this, permissions, 1));
                        builder.show();
                    }
                    return;
                }
                // Only fine location is checked in this mode.
                if (mode == 2) {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.location_permission_title);
                        builder.setMessage(R.string.location_permission_message);
                        builder.setPositiveButton(android.R.string.ok, new DialogChoiceListener(this, 0));
                        builder.show();
                    }
                    return;
                }
                // Modes other than 1, 2 and 3 end here without a message.
                if (mode != 3) {
                    return;
                }
                if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == 0
                        && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    message = "Location Permission Already Granted";
                } else {
                    if (!shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                        // Asked through EasyPermissions with code 5, which
                        // onRequestPermissionsResult handles itself.
                        EasyPermissions.requestPermissions(this, getString(R.string.location_permission_message), 5, locationPermissions);
                        return;
                    }
                    message = "Should Show Request Permission Rational";
                }
            } else {
                message = "Enable GPS and check Location Permissions.";
            }
            showMessage(message, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a clone of the point at index to the end of the list, not next to the original.
     * duplicate shifts the copy's address past the original's block.
     */
    public final void pasteListItem(int index, boolean duplicate) {
        try {
            Vector points = monitorPoints;
            RegisterDevice copy = ((RegisterDevice) points.get(index)).clone();
            if (duplicate) {
                // For example, base 400001 with length 10 gives a copy at 400011.
                copy.baseAddress += copy.length;
            }
            // The copy always goes to the end, so positions of existing rows do not change.
            points.add(copy);
            newPoint = null;
            try {
                pokeServer();
                pointAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // If the adapter refresh fails, the delayed UI refresh is posted instead.
                scheduleUiRefresh();
                getString(R.string.Total);
                points.size();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.paste_error_e244161), 1).show();
            Log.e("PasteListItem: Error ", e.getMessage());
        }
    }

    /**
     * Posts ModbusMonitorTask(this, 0) on the UI thread 2 seconds later.
     */
    public final void scheduleRefresh() {
        try {
            Handler handler = uiHandler;
            if (handler != null) {
                handler.postDelayed(new ModbusMonitorTask(this, 0), 2000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds every attached USB device to portList without removing any, then asks for USB
     * permission for each entry whose state is 1.
     */
    public final void scanUsbDevices() {
        try {
            UsbManager usbManager = (UsbManager) getSystemService("usb");
            if (usbManager != null) {
                new UsbSerialManager(getApplicationContext(), commHandler);
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    // keepExisting true: devices already listed stay, and only new ones are
                    // probed.
                    updatePortList(device, null, true);
                }
                ArrayList serialPorts = new ArrayList<>();
                try {
                    for (Object item : monitorPoints) {
                        RegisterDevice point = (RegisterDevice) item;
                        boolean serial = false;
                        try {
                            int ordinal = point.getConnectionType().ordinal();
                            // These ordinals follow the declaration order of SerialChipType.
                            // Reordering that enum changes which points count as serial.
                            if (ordinal == 1 || ordinal == 2 || ordinal == 4 || ordinal == 5 || ordinal == 6) {
                                serial = true;
                            }
                        } catch (Exception e) {
                        }
                        if (serial) {
                            serialPorts.add(point.host);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (Object item : portList) {
                    PortEntry entry = (PortEntry) item;
                    int state = entry.state;
                    // Only entries with a USB device are asked. Bluetooth entries are skipped.
                    if (state == 1 && state != 2 && entry.usbDevice != null) {
                        // Android 12 and later require a mutability flag on PendingIntents. The
                        // same request code and action give one shared PendingIntent for every
                        // entry.
                        usbManager.requestPermission(entry.usbDevice, PendingIntent.getBroadcast(this, 0,
                                new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a single-value write: a coil for codes 10000–19999 and a register for 30000–49999.
     * Any other code queues nothing. Requires a poller.
     */
    public final void sendCommand(DeviceParameter parameter, int value) {
        ModbusPoller poller = commThread;
        if (poller != null) {
            int code = parameter.code;
            if (code >= 10000 && code <= 19999) {
                try {
                    // Codes 10000–19999 are coils, written with function code 5. Codes count from
                    // 0 and FrameCodec's addresses from 1: 10006 is coil 000007.
                    SelectionState request = new SelectionState(code % 10000 + 1);
                    request.position = 5;
                    request.setBooleans(new boolean[]{value != 0});
                    poller.requestQueue.offer(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (code >= 30000 && code <= 39999 || code >= 40000 && code <= 49999) {
                try {
                    int[] values = {value};
                    // For example, code 40100 becomes 400101 (4 × 100000 + 100 + 1).
                    SelectionState request = new SelectionState(code / 10000 * 100000 + code % 10000 + 1);
                    // Function code 6, write single register.
                    request.position = 6;
                    request.setInts(values);
                    LinkedList queue = poller.requestQueue;
                    queue.offer(request);
                    queue.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Out-of-range codes become None so the list refresh below is skipped.
                parameter = DeviceParameter.None;
            }
            // The refresh runs after a queue attempt, even if that attempt threw.
            if (parameter != DeviceParameter.None) {
                pointAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onPermissionsGranted(int requestCode, List list) {
    }

    /**
     * 0 is View.VISIBLE and 8 is View.GONE. A layout without the panel is ignored.
     */
    public final void setServerPanelVisible(boolean visible) {
        try {
            View panel = (RelativeLayout) findViewById(R.id.hdrModbusServer);
            if (visible) {
                if (panel != null) {
                    panel.setVisibility(0);
                }
            } else if (panel != null) {
                panel.setVisibility(8);
            }
        } catch (Exception e) {
            showMessage(getString(R.string.error) + " 029384", false);
        }
    }

    /**
     * Called with the denied permissions. If the rationale check returns false for any of them,
     * the app settings dialog opens. Its result comes back under the dialog's own request code.
     */
    @Override
    public final void onPermissionsDenied(int requestCode, List list) {
        PermissionHelper helper = PermissionHelper.newInstance(this);
        boolean permanentlyDenied = false;
        for (Object permission : list) {
            if (!helper.shouldShowRequestPermissionRationale((String) permission)) {
                permanentlyDenied = true;
                break;
            }
        }
        if (permanentlyDenied) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Opens the dialog for one device setting, but only while canDeleteAll holds. When it does
     * not, only setting 15 (the station ID) is shown. The switch subtracts 1, so OnlineEClick's 2
     * (baud rate) is case 1.
     */
    public final void showSettingDialog(int setting) {
        try {
            AlertDialog.Builder builder;
            // The device dialogs need a polling, connected BLE link.
            if (canDeleteAll()) {
                selectedChoice = -1;
                if (setting == 0) {
                    throw null;
                }
                AlertDialog.Builder delayBuilder;
                switch (setting - 1) {
                    case 1: {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("Choose BaudRate");
                        CharSequence current = ((TextView) findViewById(R.id.txtBaudRate)).getText();
                        String[] baudRates = SerialOptions.baudRates;
                        // Row 0 is pre-checked only when the shown text equals the first baud
                        // rate; any other text checks row 1.
                        builder.setSingleChoiceItems(baudRates, !current.equals(baudRates[0]) ? 1 : 0,
                                new ModbusDialogClickListener(this, 21));
                        builder.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 22));
                        builder.setNegativeButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 23));
                        break;
                    }
                    case 2: {
                        // The parity dialog starts with choice 0 selected in selectedChoice.
                        selectedChoice = 0;
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("Choose Parity");
                        String current = ((TextView) findViewById(R.id.txtParity)).getText().toString().toUpperCase();
                        String[] parities = SerialOptions.parities;
                        builder.setSingleChoiceItems(parities, !current.equals(parities[0].toUpperCase()) ? 1 : 0,
                                new ModbusDialogClickListener(this, 24));
                        builder.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 25));
                        builder.setNegativeButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 26));
                        break;
                    }
                    case 3: {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("Modbus Unit ID");
                        EditText editText = new EditText(this);
                        editText.setText(((TextView) findViewById(R.id.txtSlaveID)).getText());
                        // Input type 2 is TYPE_CLASS_NUMBER, so a digits-only keyboard appears.
                        editText.setInputType(2);
                        builder.setView(editText);
                        builder.setPositiveButton("OK", new ModbusInputListener(this, editText, 0));
                        builder.setNegativeButton("Cancel", new ModbusDialogClickListener(this, 27));
                        break;
                    }
                    case 4: {
                        AlertDialog.Builder thresholdBuilder = new AlertDialog.Builder(this);
                        thresholdBuilder.setTitle(setting == 5 ? "Threshold" : "Slave ID");
                        EditText editText = new EditText(this);
                        // Strips non-digits from the shown text, so "abc12" pre-fills "12".
                        editText.setText(((TextView) findViewById(R.id.txtThreashold)).getText().toString()
                                .replaceAll("[^\\d]", ""));
                        editText.setInputType(2);
                        thresholdBuilder.setView(editText);
                        thresholdBuilder.setPositiveButton("OK", new ModbusInputListener(this, editText, 1));
                        thresholdBuilder.setNegativeButton("Cancel", new ModbusDialogClickListener(this, 28));
                        thresholdBuilder.show();
                        return;
                    }
                    case 5: {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("System Date");
                        DatePicker datePicker = new DatePicker(this);
                        // Only the spinners are shown, without the calendar view.
                        datePicker.setCalendarViewShown(false);
                        builder.setView(datePicker);
                        builder.setPositiveButton("OK", new PickerConfirmListener(this, datePicker, 0));
                        builder.setNegativeButton("Cancel", new ModbusDialogClickListener(this, 29));
                        break;
                    }
                    case 6: {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("System Time");
                        TimePicker timePicker = new TimePicker(this);
                        // The picker shows a 24-hour clock.
                        timePicker.setIs24HourView(Boolean.TRUE);
                        builder.setView(timePicker);
                        builder.setPositiveButton("OK", new PickerConfirmListener(this, timePicker, 1));
                        builder.setNegativeButton("Cancel", new TimerDialogListener(this, 0));
                        break;
                    }
                    case 10: {
                        delayBuilder = new AlertDialog.Builder(this);
                        delayBuilder.setTitle("Detect Delay");
                        // Hours run 0–23 and minutes and seconds 0–59. With no wrap, each wheel
                        // stops at its ends.
                        lastView = getLayoutInflater().inflate(R.layout.time_delay, null);
                        ((NumberPicker) lastView.findViewById(R.id.numHour)).setMinValue(0);
                        ((NumberPicker) lastView.findViewById(R.id.numHour)).setMaxValue(23);
                        ((NumberPicker) lastView.findViewById(R.id.numHour)).setWrapSelectorWheel(false);
                        ((NumberPicker) lastView.findViewById(R.id.numMins)).setMinValue(0);
                        ((NumberPicker) lastView.findViewById(R.id.numMins)).setMaxValue(59);
                        ((NumberPicker) lastView.findViewById(R.id.numMins)).setWrapSelectorWheel(false);
                        ((NumberPicker) lastView.findViewById(R.id.numSecs)).setMinValue(0);
                        ((NumberPicker) lastView.findViewById(R.id.numSecs)).setMaxValue(59);
                        ((NumberPicker) lastView.findViewById(R.id.numSecs)).setWrapSelectorWheel(false);
                        try {
                            NumberPicker hourPicker = (NumberPicker) lastView.findViewById(R.id.numHour);
                            DeviceParameter parameter = DeviceParameter.None;
                            throw null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            delayBuilder.setView(lastView);
                            delayBuilder.setPositiveButton("OK", new TimerDialogListener(this, 1));
                            delayBuilder.setNegativeButton("Cancel", new TimerDialogListener(this, 2));
                        }
                        delayBuilder.show();
                        return;
                    }
                    case 11: {
                        delayBuilder = new AlertDialog.Builder(this);
                        delayBuilder.setTitle("Stablization Delay");
                        lastView = getLayoutInflater().inflate(R.layout.time_delay, null);
                        ((NumberPicker) lastView.findViewById(R.id.numHour)).setMinValue(0);
                        ((NumberPicker) lastView.findViewById(R.id.numHour)).setMaxValue(23);
                        ((NumberPicker) lastView.findViewById(R.id.numHour)).setWrapSelectorWheel(false);
                        ((NumberPicker) lastView.findViewById(R.id.numMins)).setMinValue(0);
                        ((NumberPicker) lastView.findViewById(R.id.numMins)).setMaxValue(59);
                        ((NumberPicker) lastView.findViewById(R.id.numMins)).setWrapSelectorWheel(false);
                        ((NumberPicker) lastView.findViewById(R.id.numSecs)).setMinValue(0);
                        ((NumberPicker) lastView.findViewById(R.id.numSecs)).setMaxValue(59);
                        ((NumberPicker) lastView.findViewById(R.id.numSecs)).setWrapSelectorWheel(false);
                        try {
                            NumberPicker hourPicker = (NumberPicker) lastView.findViewById(R.id.numHour);
                            DeviceParameter parameter = DeviceParameter.None;
                            throw null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            delayBuilder.setView(lastView);
                            delayBuilder.setPositiveButton("OK", new TimerDialogListener(this, 3));
                            delayBuilder.setNegativeButton("Cancel", new TimerDialogListener(this, 4));
                        }
                        delayBuilder.show();
                        return;
                    }
                    case 12: {
                        builder = new AlertDialog.Builder(this);
                        builder.setTitle("Auto Power Off (Days)");
                        EditText editText = new EditText(this);
                        editText.setText(((TextView) findViewById(R.id.txtAPODays)).getText().toString()
                                .replaceAll("[^\\d]", ""));
                        editText.setInputType(2);
                        builder.setView(editText);
                        // The days field is pre-filled digits-only, like the threshold.
                        builder.setPositiveButton("OK", new ModbusInputListener(this, editText, 2));
                        builder.setNegativeButton("Cancel", new TimerDialogListener(this, 5));
                        break;
                    }
                    case 13: {
                        new AlertDialog.Builder(this).setTitle("Sensor Output");
                        DeviceParameter parameter = DeviceParameter.None;
                        throw null;
                    }
                    default:
                        return;
                }
            } else {
                // While the link is not ready, only the station-ID dialog (setting 15) can open.
                if (setting != 15) {
                    return;
                }
                // A local builder: the field listItemDialog keeps the cached point-management
                // dialog that showListItemMenu shows.
                AlertDialog.Builder listItemDialog = new AlertDialog.Builder(this);
                listItemDialog.setTitle("Modbus Unit ID");
                EditText editText = new EditText(this);
                // Pre-fills the stored station ID, or "" if none is stored.
                editText.setText(PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(getString(R.string.Pref_StationID), ""));
                editText.setInputType(2);
                listItemDialog.setView(editText);
                listItemDialog.setPositiveButton("OK", new ModbusInputListener(this, editText, 3));
                listItemDialog.setNegativeButton("Cancel", new TimerDialogListener(this, 15));
                builder = listItemDialog;
            }
            builder.show();
        } catch (Exception e) {
            Log.e("CustomAdapter:2023sa80 ", e.getMessage());
        }
    }

    @Override
    public final void onConnected() {
    }

    /**
     * With no BleConnection only a message is shown. For the two states that codes.ErrorCodes.ordinal returns as 0
     * and 1, the adapter is switched on or requested. For any other state, the device list opens
     * once location permission is granted.
     */
    public final void checkBluetoothAvailable() {
        BleConnection connection = bleWrapper;
        boolean enabled = false;
        if (connection == null) {
            showMessage(getString(R.string.ble_not_supported), false);
        } else {
            int stateOrdinal = codes.ErrorCodes.ordinal(btState);
            // States 0 and 1 of codes.ErrorCodes.ordinal mean the adapter needs turning on. Any
            // other state lists devices.
            if (stateOrdinal != 0 && stateOrdinal != 1) {
                if (checkLocationPermission()) {
                    int state = btState;
                    try {
                        DeviceListDialog dialog = new DeviceListDialog();
                        Bundle bundle = new Bundle();
                        if (state == 0) {
                            throw null;
                        }
                        // The dialog receives btState minus 1; for example, btState 4 arrives as
                        // BTState 3.
                        state--;
                        bundle.putInt("BTState", state);
                        dialog.setArguments(bundle);
                        dialog.dismissOnSelect = false;
                        dialog.callback = new MonitorStatusListener(this);
                        dialog.show(getSupportFragmentManager(), "BTList");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (bluetoothAvailable) {
                    BleConnection current = bleWrapper;
                    if (current != null && !current.isEnabled()) {
                        BleConnection target = bleWrapper;
                        BluetoothAdapter adapter = target.defaultAdapter;
                        if (adapter != null) {
                            boolean allowed;
                            try {
                                allowed = EasyPermissions.hasPermissions(target.activity, finePermissions);
                            } catch (Exception e) {
                                e.printStackTrace();
                                allowed = false;
                            }
                            try {
                                if (allowed) {
                                    // With fine location granted, the adapter is switched on
                                    // directly.
                                    adapter.enable();
                                    enabled = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            // When the direct switch-on did not happen, the enable request is
                            // launched only if checkLocationPermission returns false, which is
                            // also when it starts a permission request.
                            if (!enabled && !checkLocationPermission()) {
                                Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                                accountPicker.launch(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    showMessage(getString(R.string.no_bluetooth_detected), false);
                }
                // Marks the enable request as pending so request 2 in onActivityResult can
                // continue.
                btPending = true;
            }
        }
    }

    /**
     * Raw bytes from the BLE connection take the same path as notifications from the read
     * characteristic.
     */
    @Override
    public final void onDataReceived(byte[] data) {
        try {
            appendRxBytes(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the write dialog for the point at selectedItemIndex. It pre-fills the current value
     * and the min and max, and sets the keyboard from the mapped data type. Any failure before the
     * show is swallowed.
     */
    public final void showWriteValueDialog() {
        try {
            View view = getLayoutInflater().inflate(R.layout.writevalue,
                    (ViewGroup) findViewById(R.id.dialog_layout_root2));
            lowRangeField = (EditText) view.findViewById(R.id.txtIncRangeLow);
            highRangeField = (EditText) view.findViewById(R.id.txtIncRangeHi);
            valueField = (EditText) view.findViewById(R.id.txtWriteValue);
            // 4098 is TYPE_CLASS_NUMBER with the SIGNED flag. The data type below may replace it.
            valueField.setInputType(4098);
            rangeCheckBox = (CheckBox) view.findViewById(R.id.chkIncRange);
            rangeCheckBox.setOnClickListener(new NoOpClickListener());
            int index = selectedItemIndex;
            Vector points = monitorPoints;
            // An index outside the list throws here, and no dialog appears.
            int dataType = ((RegisterDevice) points.elementAt(index)).getMappedDataType();
            try {
                valueField.setText(((RegisterDevice) points.elementAt(index)).getValueString());
                lowRangeField.setText(String.valueOf(((RegisterDevice) points.elementAt(index)).minValue));
                highRangeField.setText(String.valueOf(((RegisterDevice) points.elementAt(index)).maxValue));
                switch (dataType) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                        // 12290 is a number with both SIGNED and DECIMAL flags.
                        valueField.setInputType(12290);
                        break;
                    case 2:
                    case 7:
                        // Input type 1 is TYPE_CLASS_TEXT.
                        valueField.setInputType(1);
                        break;
                    case 3:
                    case 8:
                        // 8194 is a number with only the DECIMAL flag, so no minus sign is
                        // offered.
                        valueField.setInputType(8194);
                        break;
                    case 9:
                        // Type 9 is pre-filled with the current time in milliseconds.
                        valueField.setText(String.valueOf(System.currentTimeMillis()));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                showMessage(getString(R.string.error) + "E90cm022", false);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            String[] dataTypes = getResources().getStringArray(R.array.DataTypes);
            // The title appends the data type's name. A type beyond the DataTypes array throws,
            // and no dialog appears.
            builder.setTitle(getString(R.string.writevalue) + dataTypes[dataType]);
            builder.setPositiveButton(getString(R.string.Change), new ModbusDialogClickListener(this, 5));
            builder.setNegativeButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 6));
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Compares by reference with the stored read characteristic. Notifications from any other
     * characteristic are ignored.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic read = readCharacteristic;
        if (characteristic == read) {
            appendRxBytes(read.getValue());
        }
    }

    /**
     * Stops scanning and connects to deviceAddress when the adapter is on and no link is up. It
     * reuses the existing gatt for the same address and opens a new one otherwise.
     */
    public final void connectBle() {
        BleConnection connection = bleWrapper;
        if (connection != null && connection.isEnabled() && !bleWrapper.connected) {
            // Scanning stops before connecting.
            updateScan(false, true, false);
            if (!deviceAddress.isEmpty()) {
                BleConnection target = bleWrapper;
                if (!target.connecting) {
                    String address = deviceAddress;
                    target.connecting = true;
                    if (target.adapter != null && address != null) {
                        target.address = address;
                        BluetoothGatt gatt = target.gatt;
                        // The same address reuses the existing gatt through connect(), with no new
                        // GATT client.
                        if (gatt != null && gatt.getDevice().getAddress().equals(address)) {
                            target.gatt.connect();
                        } else {
                            BluetoothDevice remoteDevice = target.adapter.getRemoteDevice(target.address);
                            target.device = remoteDevice;
                            if (remoteDevice != null) {
                                BluetoothGatt newGatt;
                                // The four-argument connectGatt with TRANSPORT_LE exists from API
                                // 23. autoConnect false asks for a direct connection.
                                if (Build.VERSION.SDK_INT < 23) {
                                    newGatt = remoteDevice.connectGatt(target.activity, false, target.gattCallback);
                                } else {
                                    Log.d("BleWrapper", "connectGatt,LE");
                                    newGatt = target.device.connectGatt(target.activity, false, target.gattCallback,
                                            BluetoothDevice.TRANSPORT_LE);
                                }
                                target.gatt = newGatt;
                                target.connecting = false;
                            }
                        }
                    }
                }
                Log.i("Connting: " + deviceName, deviceAddress);
            }
        }
        // The menu is invalidated for every outcome, even when no connection was attempted.
        invalidateOptionsMenu();
        Log.i("BLE Debug>>>>>>>>>>", "StartBLE()");
    }

    /**
     * Reports the lost link through ModbusUiTask kind 3 on the UI thread.
     */
    @Override
    public final void onConnectionFailed() {
        runOnUiThread(new ModbusUiTask(this, 3));
        Log.i("BLE Debug>>>>>>>>>>", "uiDeviceDisconnected 10994");
    }

    /**
     * Creates the activity-scoped MqttViewModel once and attaches it to the poller as its
     * dataLogger. onCreate calls it before any poller exists, and startComm calls it again when
     * MQTT logging is on.
     */
    public final void initViewModel() {
        try {
            if (settingsViewModel == null) {
                // ViewModelProvider returns the same instance for this activity across
                // configuration changes.
                settingsViewModel = (MqttViewModel) new ViewModelProvider(this).get(MqttViewModel.class);
            }
            ModbusPoller poller = commThread;
            if (poller != null) {
                poller.dataLogger = settingsViewModel;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each scan result checks the device name and posts ModbusUiTask kind 1 for 5 seconds later,
     * so a busy scan queues one task per result.
     */
    @Override
    public final void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            onDeviceFound(device, rssi);
            uiHandler.postDelayed(new ModbusUiTask(this, 1), 5000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new poller unless one is alive. The settings and flag reset run only while
     * prefsInvalid is false. USB ports are scanned after the start.
     */
    public final void startComm() {
        try {
            ModbusPoller poller = commThread;
            // A finished Thread cannot be started again, so a dead poller is replaced.
            if (poller == null || !poller.isAlive()) {
                commThread = new ModbusPoller(commHandler, this, settingsViewModel);
                // With invalid settings, the poller starts without loadPreferences or
                // clearPointFlags.
                if (!prefsInvalid) {
                    try {
                        loadPreferences();
                        // dbLogging (MQTT) is only known after loadPreferences, so the view model is
                        // attached second.
                        if (commThread.dbLogging) {
                            initViewModel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Point flags are cleared before the thread starts.
                    clearPointFlags();
                }
                // The handler is installed before start, so an exception in the thread's first run
                // also reaches it.
                commThread.setUncaughtExceptionHandler(uncaughtHandler);
                commThread.start();
                commStarted = true;
                // USB ports are listed and permission is requested after the poller is running.
                scanUsbDevices();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("StartComm", e.getMessage());
        }
    }

    /**
     * Resets the scanning flag, schedules ModbusUiTask kind 1, and restarts the poller if it is
     * not alive.
     */
    @Override
    public final void onReconnect() {
        scanning = false;
        uiHandler.postDelayed(new ModbusUiTask(this, 1), 5000L);
        startComm();
    }

    /**
     * Creates and starts a new server thread when none is alive, then tells the server, new or
     * old, to start serving. Errors are logged under "StartServerComm".
     */
    public final void startServer() {
        try {
            UdpSlaveServer server = serverComm;
            // An existing live thread is reused; only its startServer is called again.
            if (server == null || !server.isAlive()) {
                UdpSlaveServer newServer = serverComm = new UdpSlaveServer(commHandler, monitorPoints);
                newServer.locationHelper = new sensors.SensorMonitor(this);
                serverRunning = true;
                newServer.setUncaughtExceptionHandler(uncaughtHandler);
                serverComm.start();
            }
            // Runs for both a new and an existing server.
            serverComm.startServer();
            serverRunning = true;
        } catch (Exception e) {
            Log.d("StartServerComm", e.getMessage());
        }
    }

    /**
     * Hands the new BLE state to TransformTask on the UI thread.
     */
    @Override
    public final void onStateChanged(int state) {
        runOnUiThread(new TransformTask(this, state, 0));
    }

    /**
     * Applies three independent requests, in order: stop scanning, stop the poller, start
     * scanning. Without Bluetooth, only the menu is refreshed.
     */
    public final void updateScan(boolean startScan, boolean stopScan, boolean stopComm) {
        if (bluetoothAvailable) {
            BleConnection connection = bleWrapper;
            if (connection != null) {
                if (stopScan) {
                    scanning = false;
                    connection.stopScan();
                }
                if (stopComm) {
                    stopComm();
                }
                // A scan starts only with the adapter on, no scan running, and no link up.
                if (startScan && isBtReady() && !scanning) {
                    BleConnection scanner = bleWrapper;
                    if (!scanner.connected) {
                        scanning = true;
                        BluetoothAdapter adapter = scanner.adapter;
                        if (adapter != null && adapter.isEnabled()
                                && (scanner.scanner = scanner.adapter.getBluetoothLeScanner()) != null) {
                            // An empty ScanFilter matches every device. onDeviceFound filters by
                            // name.
                            ScanFilter filter = new ScanFilter.Builder().build();
                            // Scan mode 2 is SCAN_MODE_LOW_LATENCY.
                            ScanSettings settings = new ScanSettings.Builder().setScanMode(2).build();
                            scanner.scanner.startScan(Arrays.asList(new ScanFilter[]{filter}), settings,
                                    scanner.scanCallback);
                        }
                        invalidateOptionsMenu();
                    }
                }
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public final void onBleUpdate() {
        runOnUiThread(new ModbusUiTask(this, 4));
    }

    /**
     * Disconnect takes priority over scanning. Disconnecting tears down the gatt. A start request
     * stops the poller when a link is up, or scans when no device has been picked. Nothing happens
     * while the adapter is off.
     */
    public final void handleBluetoothToggle(boolean startScan, boolean disconnect) {
        try {
            BleConnection connection = bleWrapper;
            if (connection != null && connection.isEnabled()) {
                if (disconnect) {
                    scanning = false;
                    BleConnection current = bleWrapper;
                    if (current != null) {
                        // When a link is up, the device name is cleared, the link is marked down,
                        // and the connection-failed callback runs.
                        if (current.connected) {
                            deviceName = "";
                            current.setConnected(false);
                            BleConnection active = bleWrapper;
                            BluetoothGatt gatt = active.gatt;
                            if (gatt != null) {
                                gatt.disconnect();
                            }
                            active.callbacks.onConnectionFailed();
                        }
                        // The gatt is closed and the caches are dropped even when no link was up.
                        BleConnection closing = bleWrapper;
                        BluetoothGatt gatt = closing.gatt;
                        if (gatt != null) {
                            gatt.close();
                        }
                        closing.gatt = null;
                        closing.serviceCache = null;
                        closing.characteristicCache = null;
                    }
                    invalidateOptionsMenu();
                    Log.i("BLE Debug>>>>>>>>>>", "StopBLE");
                } else if (startScan) {
                    // With a link up, a start request stops the poller instead of scanning.
                    if (bleWrapper.connected) {
                        updateScan(false, false, true);
                        Log.i("BLE Debug>>>>>>>>>>", "onOptionsItemSelected");
                    } else if (deviceName.isEmpty()) {
                        // An empty deviceName means onDeviceFound has not picked a device yet.
                        updateScan(true, false, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CustomAdapter:202380 ", e.getMessage());
        }
    }

    /**
     * Shows the write failure through j_2 kind 13 on the UI thread.
     */
    @Override
    public final void onWriteFailed(String message) {
        runOnUiThread(new j_2(13, this, message));
        Log.i("uiFailedWrite", "NAK");
    }

    /**
     * Same stop as stopCommAsync, but commStarted is left as it was.
     */
    public final void stopComm() {
        try {
            ModbusPoller poller = commThread;
            if (poller != null && poller.isAlive()) {
                ModbusPoller current = commThread;
                new Thread(new f_2(current, 18)).start();
                setCommRunning(false);
            }
        } catch (Exception e) {
            Log.e("StopComm", e.getMessage());
        }
    }

    /**
     * Stops a live poller, or starts one when no poller is alive and commStarted is false.
     */
    public final void toggleComm() {
        try {
            if (!commStarted) {
                boolean running = serverRunning;
            }
            ModbusPoller poller = commThread;
            // A set commStarted keeps this in the stop branch even when no poller is alive, so
            // nothing starts then.
            if (poller != null && poller.isAlive() || commStarted) {
                ModbusPoller current = commThread;
                if (current != null && current.isAlive()) {
                    stopComm();
                }
            } else {
                startComm();
            }
        } catch (Exception e) {
            Log.e("ToggleComm", e.getMessage());
        }
    }

    /**
     * Gets and, with save true, sets the stored account name. Returns "" when none is stored, or
     * the value passed in if reading throws.
     */
    public final String accountName(String value, boolean save) {
        try {
            SharedPreferences preferences = AnalyticsLogger.getPreferences(getApplicationContext());
            if (save) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_GoogleAccountName), value);
                // apply writes to disk in the background, but it updates the in-memory copy at
                // once, so the read below sees the new value.
                editor.apply();
            }
            value = preferences.getString(getString(R.string.pref_GoogleAccountName), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Row toggle handler. The view must be a ToggleButton inside a LinearLayout; otherwise a
     * ClassCastException is printed.
     */
    @Override
    public void onClick(View view) {
        try {
            // The tag is on the parent row, not on the button.
            LinearLayout parent = (LinearLayout) view.getParent();
            // The row's position is its tag (MonitorListAdapter), and the state is stored under it.
            selectedPositionIndex = (Integer) parent.getTag();
            if (((ToggleButton) view).isChecked()) {
                setToggleState(selectedPositionIndex, true);
            } else {
                setToggleState(selectedPositionIndex, false);
            }
            Log.v("onClick", String.valueOf(selectedPositionIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the menu items. Items not listed go to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        MessageType checkSheets = MessageType.MSG_CHECK_GOOGLE_SHEETS;
        Handler handler = commHandler;
        switch (itemId) {
            case R.id.account_login:
            case R.id.itemAccount:
                // Asks the message handler to check the sheets account.
                AnalyticsLogger.postMessage("cmd", "2", "", "", checkSheets, handler);
                return true;
            case R.id.checkPurchases:
                try {
                    // The dialog gets commHandler for its results.
                    new UpgradeItemListDialogFragment(commHandler).show(getSupportFragmentManager(), "UpgradeItemList");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.device_disconnect:
                handleBluetoothToggle(false, true);
                return true;
            case R.id.itemDevices:
                // Moves to the devices screen through the navigation graph.
                Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.nav_devices);
                return true;
            case R.id.itempref:
                try {
                    // Same as GoSettings: the poller stops before the settings screen opens.
                    stopComm();
                    startActivityForResult(new Intent(this, SettingsActivity.class), 4);
                } catch (Exception e) {
                }
                return true;
            case R.id.mnuitemExit:
            case R.id.itemExit:
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.exit);
                    builder.setMessage(R.string.quit_application_);
                    // The positive button is Cancel and the negative one exits, so kind 10 is the
                    // cancel path and kind 11 the exit path.
                    builder.setPositiveButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 10));
                    builder.setNegativeButton(R.string.exit, new ModbusDialogClickListener(this, 11));
                    builder.show();
                } catch (Exception e) {
                }
                return true;
            case R.id.slave_id_new:
                showSettingDialog(15);
                return true;
            // These three items are consumed without any action.
            case R.id.itemAddtoList:
            case R.id.itemExport:
            case R.id.itemImport:
                return true;
            case R.id.itemConnect:
                try {
                    toggleComm();
                } catch (Exception e) {
                }
                return true;
            case R.id.itemInfo:
                try {
                    showInfoDialog();
                } catch (Exception e) {
                }
                return true;
            case R.id.itemLockRotation:
                try {
                    // Only reads the orientation. Nothing is locked here.
                    getWindowManager().getDefaultDisplay().getOrientation();
                } catch (Exception e) {
                    try {
                        Log.e("setOrientation", e.getMessage());
                    } catch (Exception e2) {
                        try {
                            Log.e("Screen Orientation", e2.getMessage());
                        } catch (Exception e3) {
                        }
                    }
                }
                return true;
            case R.id.itemMQTT:
                new MqttSettingsFragment().show(getSupportFragmentManager(), "MqttSettings");
                // The MQTT sheet opens, and a sample message is queued for the handler.
                AnalyticsLogger.postMessage("cmd", "1", "", "", MessageType.MSG_MQTT_SAMPLE, handler);
                return true;
            case R.id.itemReset:
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.factory_reset);
                    builder.setMessage(R.string.default_all_settings_and_clear_list_);
                    // As with exit, the positive button cancels and the negative button (kind 9)
                    // resets.
                    builder.setPositiveButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 8));
                    builder.setNegativeButton(R.string.reset, new ModbusDialogClickListener(this, 9));
                    builder.show();
                } catch (Exception e) {
                }
                return true;
            case R.id.itemResetCommCnts:
                try {
                    ModbusPoller poller = commThread;
                    if (poller != null) {
                        // The poller reads this flag. Without a poller, nothing happens.
                        poller.resetCounters = true;
                    }
                } catch (Exception e) {
                    try {
                        Log.e("ResetCommCounts", getString(R.string.error));
                    } catch (Exception e2) {
                    }
                }
                return true;
            case R.id.itemResetStat:
                try {
                    // Without a poller, this throws a NullPointerException, which only logs the
                    // error.
                    commThread.resetStats = true;
                } catch (Exception e) {
                    try {
                        Log.e("ResetStat", getString(R.string.error));
                    } catch (Exception e2) {
                    }
                }
                return true;
            case R.id.itemTestPattern:
                // The test pattern runs 100 ms later on the UI thread.
                uiHandler.postDelayed(new ModbusUiTask(this, 2), 100L);
                return true;
            case R.id.itemThinkSpeak:
                AnalyticsLogger.postMessage("cmd", "1", "", "", MessageType.MSG_THINGSPEAK_SAMPLE, handler);
                return true;
            case R.id.itemTranform: {
                // The transform only starts from the snackbar's action button.
                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Transform Old Monitor Points?", 0);
                snackbar.setAction("Start", new SnackbarRestartListener(this, snackbar));
                snackbar.show();
                return true;
            }
            case R.id.scanning_start:
                if (bleWrapper != null) {
                    // When Bluetooth is not ready, this tap re-initialises the manager and adapter
                    // instead of scanning; a later tap scans once isBtReady holds.
                    if (!isBtReady()) {
                        try {
                            bluetoothAvailable = false;
                            if (bleWrapper == null) {
                                bleWrapper = new BleConnection(this, new BleScanCallback(this));
                            }
                            BleConnection connection = bleWrapper;
                            boolean adapterFound = false;
                            if (connection.bluetoothManager != null || (connection.bluetoothManager =
                                    (BluetoothManager) connection.activity.getSystemService("bluetooth")) != null) {
                                if (connection.adapter == null) {
                                    connection.adapter = connection.bluetoothManager.getAdapter();
                                }
                                if (connection.adapter != null) {
                                    adapterFound = true;
                                }
                            }
                            if (!adapterFound) {
                                Toast.makeText(this, "BLE Error AAB98", 1).show();
                            }
                            // bluetoothAvailable is recomputed here from the wrapper's support
                            // check.
                            bluetoothAvailable = bleWrapper.isSupported();
                            try {
                                BleConnection current = bleWrapper;
                                if (current != null) {
                                    current.isEnabled();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            markBluetoothReady();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Starts a scan only.
                        updateScan(true, false, false);
                    }
                }
                return true;
            case R.id.scanning_stop:
                updateScan(false, true, false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Unregisters the USB detach receiver once and stops the poller only when Bluetooth is
     * available; onStop stops it without that condition.
     */
    @Override
    public final void onPause() {
        super.onPause();
        if (receiverRegistered) {
            l0_2 receiver = usbDetachReceiver;
            if (receiver != null) {
                // The flag is cleared first, so a throwing unregisterReceiver cannot lead to a
                // second attempt.
                receiverRegistered = false;
                unregisterReceiver(receiver);
            }
        }
        try {
            // Without Bluetooth, the poller keeps running while paused.
            if (bluetoothAvailable) {
                stopComm();
            }
        } catch (Exception e) {
            Log.e(toString(), e.getMessage());
        }
    }

    /**
     * Shows a multi-choice list with an auto-toggle row followed by one row per coil of the
     * selected point. It only opens for 1 to 255 coils.
     */
    public final void showCoilWriteDialog() {
        int index = selectedItemIndex;
        Vector points = monitorPoints;
        try {
            if (index < points.size()) {
                int startAddress = AnalyticsLogger.getDisplayAddress((RegisterDevice) points.elementAt(index));
                int count = ((RegisterDevice) points.elementAt(index)).length;
                // Zero or more than 255 coils shows nothing.
                if (count < 256 && count > 0) {
                    int coil = count + 1;
                    coilItems = new CharSequence[coil];
                    coilStates = new boolean[coil];
                    // Fills from the last row down. For example, start address 17 with 3 coils
                    // gives rows AutoToggle, Coil 17, Coil 18 and Coil 19, and row k shows
                    // coils[k-1].
                    while (coil > 1) {
                        coil--;
                        coilItems[coil] = getString(R.string.Coil) + " " + (startAddress + coil - 1);
                        RegisterDevice device = (RegisterDevice) points.elementAt(index);
                        int coilIndex = coil - 1;
                        boolean state = false;
                        try {
                            // A coils array shorter than the count leaves the missing rows
                            // unchecked.
                            if (coilIndex < device.coils.length && device.coils.length > 0) {
                                state = device.coils[coilIndex];
                            }
                        } catch (Exception e) {
                        }
                        coilStates[coil] = state;
                    }
                    // Row 0 reflects the point's auto-toggle flag.
                    coilItems[0] = getString(R.string.AutoToggle);
                    coilStates[0] = ((RegisterDevice) points.elementAt(index)).autoToggle;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.WriteCoils));
                    builder.setMultiChoiceItems(coilItems, coilStates, new CoilChoiceListener(this, 1));
                    builder.setPositiveButton(getString(R.string.OK), new ModbusDialogClickListener(this, 15));
                    builder.setNegativeButton(getString(R.string.Cancel), new ModbusDialogClickListener(this, 16));
                    builder.create().show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes a tap on a point to the write-value dialog, the coil dialog, or a preset mark.
     * Without a started poller or a running server, it only asks the user to start communication.
     */
    public final void onPointClicked(int index, boolean presetOnly) {
        boolean running;
        try {
            // Either a started poller or a running server allows writes.
            running = commStarted || serverRunning;
        } catch (Exception e) {
            Log.e("CommRunning Error", "w309ru");
            running = false;
        }
        try {
            String message;
            if (running) {
                Vector points = monitorPoints;
                if (points == null) {
                    return;
                }
                String.valueOf(index);
                // The write and coil dialogs act on selectedItemIndex.
                selectedItemIndex = index;
                AnalyticsLogger.checkDevice((RegisterDevice) points.get(index));
                // writeType is the upper 16 bits of flags. addNewPoint and writable imports set
                // 0xff0000, which gives 255 (writable). A value of 1 or 2 opens
                // the coil dialog. 0 means read-only unless the local server is running.
                int writeType = ((RegisterDevice) points.get(index)).flags >> 16 & 0xffff;
                if (writeType > 0 || serverRunning) {
                    // A preset tap only marks the point read-only with a preset pending, with no
                    // dialog.
                    if (presetOnly) {
                        try {
                            if (index < points.size()) {
                                RegisterDevice device = (RegisterDevice) points.get(index);
                                device.readOnly = true;
                                device.presetPending = true;
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.v("WritePresetValue Err ", e.getMessage());
                            return;
                        }
                    }
                    // A coil or input point (read function code 1 or 2, address 0xxxxx or 1xxxxx)
                    // also opens the coil dialog.
                    int functionCode = AnalyticsLogger.getFunctionCode((RegisterDevice) points.get(index));
                    if (writeType != 1 && writeType != 2 && functionCode != 1 && functionCode != 2) {
                        showWriteValueDialog();
                        return;
                    }
                    showCoilWriteDialog();
                    return;
                }
                // Write type 0 with no server running reaches here.
                message = getString(R.string.read_only);
            } else {
                message = getString(R.string.StartComm);
            }
            showMessage(message, true);
        } catch (Exception e) {
        }
    }

    /**
     * true shows a dialog with an OK button. false shows a long toast (1 is LENGTH_LONG).
     */
    public final void showMessage(String message, boolean asDialog) {
        try {
            if (asDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message);
                builder.setNeutralButton(getString(R.string.OK), null);
                builder.create().show();
            } else {
                // Uses the base context, so the toast is not tied to this activity's theme.
                Toast.makeText(getBaseContext(), message, 1).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 is Snackbar.LENGTH_SHORT. The action has no listener, so tapping it only dismisses the
     * snackbar.
     */
    public final void showSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, -1).setAction("Action", null).show();
    }

    /**
     * Lets the navigation controller handle Up first, with the activity's default as the fallback.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    /**
     * Sets the LCD font on every device-settings view. Each view must exist in the current layout,
     * or a NullPointerException stops partway; callers catch it.
     */
    public final void applyTypeface() {
        // The font is loaded from the assets on every call.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "lcd_phone.ttf");
        ((TextView) findViewById(R.id.lblSystemDate)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtSystemDate)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblSystemTime)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtSystemTime)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblProductTemp2)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblEventPeakValue)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtEventPeakValue)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblDifference)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtDifference)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblCurrentFlux)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtCurrentFlux)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblBatteryVolt)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtBatteryVolts)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtNumOfEvents)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtEventsRequested)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblLanguage)).setTypeface(typeface);
        ((TextView) findViewById(R.id.btnSelectLanguage)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblSensorOutput)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtSensorOutput)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblAPODays)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtAPODays)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblStabilisationDelay)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtStabilisationDelay)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblDectectDelay)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtDectectDelay)).setTypeface(typeface);
        ((TextView) findViewById(R.id.btnEnableLowPowerMode)).setTypeface(typeface);
        ((TextView) findViewById(R.id.swInvertPolarity)).setTypeface(typeface);
        ((TextView) findViewById(R.id.swEnableRemoteSensor)).setTypeface(typeface);
        ((TextView) findViewById(R.id.swEnableSDCardLogging)).setTypeface(typeface);
        ((TextView) findViewById(R.id.swLEDFlash)).setTypeface(typeface);
        ((TextView) findViewById(R.id.btnBaudRate)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtBaudRate)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblParity)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtParity)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblSlaveID)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtSlaveID)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblThreashold)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtThreashold)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblUpdateRate)).setTypeface(typeface);
        ((TextView) findViewById(R.id.btnUpdateRate)).setTypeface(typeface);
        ((TextView) findViewById(R.id.lblDetectionType)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txtDetectionType)).setTypeface(typeface);
    }

    /**
     * Reads columns A to E of Sheet1. The result starts with the spreadsheet ID and the range the
     * API reports, then one "first, second" string per row. An empty sheet returns an empty list,
     * and network errors propagate as IOException.
     */
    public final ArrayList readSheet(Sheets sheets) throws IOException {
        String sheetId = spreadsheetId;
        ArrayList rows = new ArrayList<>();
        // execute blocks, so this must not run on the main thread.
        ValueRange range = sheets.spreadsheets().values().get(sheetId, "Sheet1!A:E").execute();
        List<List<Object>> values = range.getValues();
        // getValues returns null for an empty range, so nothing at all is added, not even the ID.
        if (values != null) {
            try {
                rows.add(sheetId);
                rows.add(range.getRange());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                for (List row : values) {
                    try {
                        // Rows with fewer than 2 cells throw IndexOutOfBoundsException and are
                        // skipped; for example, ["t", "5"] becomes "t, 5".
                        rows.add(row.get(0) + ", " + row.get(1));
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rows;
    }

    /**
     * With Play Services present, it goes on to choose an account. A user-resolvable problem shows
     * the library's dialog with request 1002, whose result rechecks. Other problems do nothing.
     */
    public final void checkPlayServices() {
        try {
            // 0 is ConnectionResult.SUCCESS.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
                chooseAccount();
                return;
            }
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(this);
            // The error dialog's outcome comes back under 1002 in onActivityResult.
            if (availability.isUserResolvableError(status)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, status, 1002).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects to the first scanned device whose name contains one of three fragments. Devices
     * without a name are ignored.
     */
    public final void onDeviceFound(BluetoothDevice device, int rssi) {
        try {
            String name = device.getName();
            if (name != null && !name.isEmpty()) {
                Log.i("Device Found=>>>", name);
                // A substring match, so longer names that contain a fragment also qualify.
                if (name.contains("HMSoft") || name.contains("4003") || name.contains("OEL")) {
                    deviceName = name;
                    deviceAddress = device.getAddress();
                    // connectBle stops the scan, so later results do not normally replace this
                    // device.
                    connectBle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the poller is in state 4, communication was started, Bluetooth is ready, and
     * the BLE link is connected. It gates the device-settings dialogs and delete-all.
     */
    public final boolean canDeleteAll() {
        boolean result = false;
        boolean polling;
        try {
            ModbusPoller poller = commThread;
            polling = poller != null && poller.state == 4;
        } catch (Exception e) {
            e.printStackTrace();
            polling = false;
        }
        if (polling && commStarted && isBtReady()) {
            BleConnection connection = bleWrapper;
            if (connection != null && bluetoothAvailable && connection.isEnabled() && bleWrapper.connected) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Without a wrapper, only bluetoothAvailable counts. With one, the adapter must also be on.
     */
    public final boolean isBtReady() {
        boolean ready = bluetoothAvailable;
        BleConnection connection = bleWrapper;
        if (connection != null) {
            ready = ready && connection.isEnabled();
        }
        return ready;
    }

    /**
     * Registers a multiple-permission request at construction, since the Activity Result API
     * requires registration before the activity starts. Its results go to ModbusResultCallback
     * with 1.
     */
    public ModbusMonitor() {
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ModbusResultCallback(this, 1));
        // Assigned here because the field is final and has no initializer.
        sheetsAuthCancelled = new AtomicBoolean(false);
    }

    /**
     * Handles the results of requests started with startActivityForResult. -1 is RESULT_OK and 0
     * is RESULT_CANCELED.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request 9 returns a picked CSV file, which is imported when the result is OK.
            if (requestCode == 9) {
                if (resultCode != -1) {
                    return;
                }
                String path = data.getData().getPath();
                String lastPathSegment = data.getData().getLastPathSegment();
                path.substring(0, path.length() - lastPathSegment.length());
                try {
                    importCsv(data.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Request 10 only reports whether the permission screen returned OK.
            if (requestCode == 10) {
                if (resultCode != -1) {
                    showMessage("Permission Needed", false);
                    return;
                }
                try {
                    showMessage("Permission OK", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // 16061 is the request code AppSettingsDialog uses by default. Nothing more is done
            // after it returns.
            if (requestCode == 16061) {
                return;
            }
            switch (requestCode) {
                // Request 4 is the settings screen. Nothing is reloaded here on return.
                case 1:
                case 4:
                    return;
                case 2:
                    // On OK, the state is set as for adapter code 12 (btState becomes 4), and a
                    // pending Bluetooth step continues.
                    if (resultCode == -1) {
                        boolean available = bluetoothAvailable;
                        setBluetoothState(1, 12);
                        if (btPending) {
                            btPending = false;
                            runOnUiThread(new ModbusMonitorTask(this, 1));
                        }
                        return;
                    }
                    // A refused enable only shows a message when pendingRefresh is set.
                    if (!pendingRefresh) {
                        return;
                    }
                    break;
                case 3:
                    // Only the custom result code 6566 finalises the list.
                    if (resultCode == 6566) {
                        AnalyticsLogger.postMessage("", "", "", "", MessageType.MSG_FINALIZE_LIST, commHandler);
                    }
                    return;
                case 5:
                    Log.d("Returned from Sheets:", "21--1");
                    return;
                case 6:
                    // A cancelled request 6 falls through to the "Bluetooth must be on" message.
                    if (resultCode != 0) {
                        return;
                    }
                    break;
                case 1000:
                    // The account chooser returns the name under "authAccount". A missing name
                    // changes nothing.
                    if (resultCode == -1 && data != null && data.getExtras() != null) {
                        String account = data.getStringExtra("authAccount");
                        if (account != null) {
                            accountName(account, true);
                            checkPlayServices();
                            scheduleRefresh();
                        }
                    }
                    return;
                case 1001:
                    // A cancelled or failed authorisation retries the Play Services check unless
                    // the user cancelled the sheets sign-in.
                    if (resultCode == -1 || sheetsAuthCancelled.get()) {
                        return;
                    }
                    checkPlayServices();
                    return;
                case 1002:
                    // Without Play Services, a dialog explains the requirement. On OK, the check
                    // runs again.
                    if (resultCode != -1) {
                        showMessage("This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.",
                                true);
                        return;
                    }
                    checkPlayServices();
                    return;
                default:
                    Log.i("Code 3432", "Unknown Return");
                    return;
            }
            // Reached only from requests 2 and 6 through their break statements.
            showMessage(getString(R.string.bt_must_be_on), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reruns the delayed refresh, font and Bluetooth promotion after a configuration change.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        scheduleUiRefresh();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The defaults of the settings screen are stored first, so a fresh install passes
        // loadPreferences.
        PreferenceManager.setDefaultValues(this, R.xml.pref_settings, false);
        // Points are loaded before the adapter is created, so the first bind sees the saved list.
        AnalyticsLogger.loadMonitorPoints(this, monitorPoints);
        // MainUIFragment shows the list with this adapter; its view may be made while the content
        // view is set.
        pointAdapter = new MonitorListAdapter(this);
        setContentView(R.layout.activity_modbus_monitor);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // No poller exists yet, so this only creates the view model.
        initViewModel();
        // Created once here. The scanning_start menu item builds another only if this is null.
        bleWrapper = new BleConnection(this, new BleScanCallback(this));
        // Registered here and in onResume, with receiverRegistered preventing a second
        // registration.
        registerReceiver(usbDetachReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        receiverRegistered = true;
        // Runs without a poller, so only the fields and prefsInvalid change.
        loadPreferences();
        // The server starts at launch when the setting asks for it, and its panel follows the same
        // flag.
        if (serverEnabled) {
            startServer();
        }
        setServerPanelVisible(serverEnabled);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Stops the poller on destroy. Any exception is logged under "AppCrash onDestroy".
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            Log.d(toString(), "StopComm");
            stopComm();
        } catch (Exception e) {
            Log.e("AppCrash onDestroy", e.getMessage());
        }
    }

    /**
     * Stops the poller to free its resources when memory is low.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        stopComm();
        Log.e(toString(), "StopComm-Low Memory");
    }

    /**
     * A USB attach intent adds the device to portList. Any other intent that carries a uri is
     * imported as CSV.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("onNewIntent", "Called...");
        String action = intent.getAction();
        Uri data = intent.getData();
        // "device" is the key UsbManager uses for the attached device (EXTRA_DEVICE).
        if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
            UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
            updatePortList(usbDevice, null, true);
            return;
        }
        // The file name is reset before the import.
        if (data != null) {
            importFileName = "";
            importCsv(data);
        }
    }

    @Override
    public final void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Codes 4, 5 and 8 are checked here, and every other code goes to EasyPermissions. An empty
     * grantResults, which Android delivers when the request is interrupted, leaves granted true,
     * so no message appears. 0 is PERMISSION_GRANTED.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        if (requestCode != 4) {
            if (requestCode != 5 && requestCode != 8) {
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
            } else if (grantResults != null && permissions != null) {
                if (grantResults.length > 0) {
                    granted = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        granted = granted && grantResults[i] == 0;
                    }
                }
                if (!granted) {
                    showMessage(getString(R.string.permisson_req_touseapp), false);
                }
            }
            return;
        }
        if (grantResults != null && permissions != null) {
            if (grantResults.length > 0) {
                granted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    granted = granted && grantResults[i] == 0;
                }
            }
            if (!granted) {
                showMessage("Permission is required to use this App.", false);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    /**
     * Re-registers the USB detach receiver that onPause unregistered. The flag prevents a double
     * registration after onCreate.
     */
    @Override
    public final synchronized void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            registerReceiver(usbDetachReceiver, new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"));
            receiverRegistered = true;
        }
    }

    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    /**
     * Stops the poller whenever the activity is no longer visible, regardless of Bluetooth.
     */
    @Override
    public final void onStop() {
        super.onStop();
        Log.e(toString(), "OnStop ");
        try {
            stopComm();
        } catch (Exception e) {
            Log.e("onStop()", e.getMessage());
        }
    }
}
