/*
 * Lists DeviceItem entries (TCP/IP, FTDI or MOXA USB serial, classic or BLE Bluetooth) and lets
 * menu dialogs set the slave ID, baud rate and server address. A click opens the terminal
 * destination with the chosen device's settings as arguments. onCreate sets up Bluetooth and the
 * adapter, and onActivityCreated adds the header row. onResume registers the discovery receiver
 * and posts a delayed refresh, and onPause stops scanning and unregisters it. scanState gates
 * scans: startDeviceScan moves it out of STATE_DEFAULT and stopScanning returns it. addDevice
 * appends Bluetooth devices to the shared devices list without duplicates.
 */
package com.Syrotor.ui.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.f_2;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.l0_2;
import androidx.appcompat.widget.IpAddressDialogListener;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.navigation.Navigation;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import codes.ErrorCodes;
import dialogs.MessageDialogFragment;
import app.modbus2.PickerConfirmListener;
import app.modbus2.SerialChipType;
import scanning.ScanResultCallback;
import support.ResultCallback;
import app.terminal.ConnectionTypeListener;
import app.terminal.DeviceItem;
import app.terminal.DeviceListAdapter;
import app.terminal.DialogCancelListener;
import app.terminal.DialogOptionListener;
import app.terminal.FragmentActionRunnable;
import app.terminal.IpAddressInputFilter;
import app.terminal.PermissionResultCallback;
import app.terminal.SerialListenerAdapter;
import pub.devrel.easypermissions.EasyPermissions;

public class DevicesFragment extends ListFragment {

    /**
     * Backing list shared with the adapter built in onCreate; any change needs
     * notifyDataSetChanged before the list shows it.
     */
    public final ArrayList<DeviceItem> devices = new ArrayList<>();
    /**
     * The no-argument constructor binds it to the looper of the thread that builds the fragment;
     * startDeviceScan posts its 10-second delayed task here.
     */
    public final Handler handler = new Handler();
    public final ScanResultCallback scanCallback = new ScanResultCallback(this, 1);
    public final SerialListenerAdapter discoveryCallback = new SerialListenerAdapter(this);

    /**
     * Values for scanState. Only STATE_DEFAULT lets startDeviceScan begin, and stopScanning sets
     * the state back to it unless the stop call throws.
     */
    public static final int STATE_CANNOT_CHANGE = 0, STATE_DEFAULT = 1, STATE_SCAN_BLE = 2, STATE_SCAN_BT = 3;

    /**
     * Serial line settings sent to the terminal for FTDI and MOXA devices. The baud-rate dialog
     * preselects baudRate by matching its text in R.array.baud_rate.
     */
    public int baudRate = 9600;
    public int dataBits = 8;
    public int parity = 0;
    public int stopBits = 1;
    /**
     * TCP/IP target sent to the terminal. The IP dialog overwrites both values from the first list
     * entry, and 502 is the standard Modbus TCP port.
     */
    public String serverIp = "192.168.2.217";
    public int serverPort = 502;
    public int scanState = STATE_DEFAULT;
    public final AtomicBoolean scanning = new AtomicBoolean(false);
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner bleScanner;
    /**
     * receiverRegistered keeps register and unregister calls paired across onResume, onPause and
     * onDestroyView. withIoManager and btAllowInsecure are passed on unchanged as navigation
     * arguments.
     */
    public boolean receiverRegistered = false, pendingStart = false, withIoManager = true, btAllowInsecure = false;

    public final ArrayList<BluetoothDevice> pendingDevices = new ArrayList<>();

    public DeviceListAdapter adapter;
    public Menu menu;

    public l0_2 bluetoothReceiver;
    public IntentFilter receiverFilter;

    /**
     * permissionDenials limits the denial explanation dialog to two showings. slaveId prefills the
     * station ID and IP dialogs and is sent to the terminal as SlaveID.
     */
    public int permissionDenials = 0, slaveId = 1;
    public boolean bluetoothSupported = false;

    /**
     * Registered in a field initializer because registerForActivityResult has to be called before
     * the fragment is created; the ResultCallback built here handles the result.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ResultCallback(this, 5)
    );

    /**
     * Builds the receiver and a filter for device-found and discovery-finished broadcasts up
     * front, so onResume has both ready to register.
     */
    public DevicesFragment() {
        try {
            bluetoothReceiver = new l0_2(this, 6);
            receiverFilter = new IntentFilter();
            receiverFilter.addAction(BluetoothDevice.ACTION_FOUND);
            receiverFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Posts through the main looper with a 100 ms delay. The call works from any thread, and the
     * task runs after the current lifecycle callback returns.
     */
    public void refreshDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(new f_2(this, 26), 100);
    }

    /**
     * Does nothing while bluetoothSupported is false. The dialog uses the same "12B342" tag as the
     * one in initBluetooth and passes the button choice to a PermissionResultCallback built with
     * 0.
     */
    public void showEnableBluetoothPrompt() {
        if (bluetoothSupported) {
            MessageDialogFragment dialog = new MessageDialogFragment();

            Bundle bundle = new Bundle();
            bundle.putString("dataKey", getString(R.string.turn_on_bluetooth) + System.lineSeparator());
            dialog.setArguments(bundle);

            PermissionResultCallback buttonSelectionListener = new PermissionResultCallback(this, 0);
            dialog.onButtonSelectedListener = buttonSelectionListener;
            dialog.show(this.getParentFragmentManager(), "12B342");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The adapter is cleared first because ListView header views go in before an adapter
            // is set. The header is added as non-selectable, which shifts every item position by
            // one; onListItemClick corrects for this.
            setListAdapter(null);

            View header = getActivity().getLayoutInflater().inflate(R.layout.device_list_header, null, false);
            getListView();
            getListView().addHeaderView(header, null, false);
            // Placeholder text until onResume replaces it according to the Bluetooth state.
            setEmptyText("initializing...");
            getListView();
            ((TextView) getListView().getEmptyView()).setTextSize(18);
            setListAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setHasOptionsMenu(true);

            // Reads getActivity's package manager, so it must run after attach. It runs before the
            // adapter is created.
            initBluetooth();

            adapter = new DeviceListAdapter(this, getActivity(), devices);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that onResume treats the menu as absent until onCreateOptionsMenu stores a
        // new one.
        menu = null;

        try {
            // Unregisters here as well as in onPause. The flag prevents a second unregister, which
            // would throw IllegalArgumentException.
            if (receiverRegistered && bluetoothReceiver != null) {
                getActivity().unregisterReceiver(bluetoothReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any scan before the screen leaves the foreground, so no scan keeps running in the
        // background.
        stopScanning();
        try {
            if (receiverRegistered && bluetoothReceiver != null) {
                getActivity().unregisterReceiver(bluetoothReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registers once per pause and resume cycle; onPause and onDestroyView clear the flag.
            if (!receiverRegistered) {
                getActivity().registerReceiver(bluetoothReceiver, receiverFilter);
                receiverRegistered = true;
            }

            // Chooses the empty-list message: no adapter, Bluetooth off, or on. When Bluetooth is
            // off, stale devices are cleared once a menu exists. When bluetoothSupported is false
            // and an adapter exists, the text is left as it was.
            if (bluetoothAdapter == null) setEmptyText("BLE not supported");
            else if (!bluetoothAdapter.isEnabled() && bluetoothSupported) {
                setEmptyText("Bluetooth Disabled - Enable Bluetooth");
                if (menu != null) {
                    devices.clear();
                    adapter.notifyDataSetChanged();
                }
            } else if (bluetoothSupported) setEmptyText("Refresh List");

            ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so the delayed refresh is posted on every resume even if the block
        // above threw.
        refreshDelayed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept for onResume, which clears the device list only once a menu exists.
        this.menu = menu;
        inflater.inflate(R.menu.menu_devices, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            refreshDelayed();
            return true;
        } else if (id == R.id.slaveID) {
            // add dialog (Slave ID )
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog dialog;
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_ip_address, null);

            // Hide elements concerned with WiFi connections

            dialogLayout.findViewById(R.id.server_ip_edittv).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.server_ip_edit).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.server_porttv).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.server_port).setVisibility(View.GONE);


            // This is the only field left visible. It is prefilled with slaveId and handed to
            // PickerConfirmListener for the OK button.
            final EditText serverSlaveId = dialogLayout.findViewById(R.id.server_slave_id);


            serverSlaveId.setText(String.valueOf(slaveId));
            builder.setView(dialogLayout);
            builder.setTitle("Station ID");
            builder.setPositiveButton("OK", new PickerConfirmListener(this, serverSlaveId, 2));
            builder.setNegativeButton("Cancel", new DialogCancelListener(0));

            dialog = builder.show();
            return true;
        } else if (id == R.id.bt_settings) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
            return true;
        } else if (id == R.id.mnuBLEStop) {
            stopScanning();
            return true;
        } else if (id == R.id.baud_rate) {
            // add dialog ( Baud Rate )
            String[] baudRates = getResources().getStringArray(R.array.baud_rate);
            // Get the index of the current Baud Rate from the Baud Rate List.
            int baudRateIndex = Arrays.asList(baudRates).indexOf(String.valueOf(baudRate));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Baud rate");
            // indexOf returns -1 when the current rate is not in the array, for example 9600
            // missing as "9600". The dialog then opens with no item checked.
            builder.setSingleChoiceItems(baudRates, baudRateIndex, new DialogOptionListener(this, baudRates, 0));
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        } else if (id == R.id.server_ip_address) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog dialog;
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(R.layout.dialog_ip_address, null);

            final EditText serverIpEditText = dialogLayout.findViewById(R.id.server_ip_edit);
            final EditText serverPortEditText = dialogLayout.findViewById(R.id.server_port);
            final EditText serverSlaveId = dialogLayout.findViewById(R.id.server_slave_id);

            // Prefill comes from the first list entry. It overwrites serverIp and serverPort
            // before the user confirms, so those values stay changed even if the dialog is
            // cancelled.
            DeviceItem deviceItem = getDeviceAt(0);
            if (deviceItem != null) {
                serverIp = deviceItem.label;
                serverPort = deviceItem.portNum;
            }

            // An empty serverIp leaves the field as the layout defines it.
            if (!serverIp.isEmpty()) serverIpEditText.setText(serverIp);
            serverPortEditText.setText(String.valueOf(serverPort));
            serverSlaveId.setText(String.valueOf(slaveId));


            // The filter is attached after setText, so the prefilled address is not passed through
            // it.
            serverIpEditText.setFilters(new InputFilter[]{new IpAddressInputFilter()});
            builder.setView(dialogLayout);
            builder.setTitle("IP Address");

            builder.setPositiveButton("OK", new IpAddressDialogListener(this, serverIpEditText, serverPortEditText, serverSlaveId));

            builder.setNegativeButton("Cancel", new DialogCancelListener(1));

            dialog = builder.show();

            return true;
        } else if (id == android.R.id.home) {
            try {
                // Any failure while going back is ignored, and the item still counts as handled.
                requireActivity().onBackPressed();
            } catch (Exception e) {
                //Not Required
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Only the first grant result counts. On a grant, a FragmentActionRunnable built with
            // 0 is posted on the main looper after 1 ms.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new Handler(Looper.getMainLooper()).postDelayed(new FragmentActionRunnable(this, 0), 1);
            } else {
                // The count is post-incremented, so the dialog shows while it was 0 or 1. That
                // means the first two denials show it and later ones are silent; nothing here
                // resets the count.
                if (permissionDenials++ < 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getText(R.string.location_denied_title));
                    builder.setMessage(getText(R.string.location_denied_message));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the terminal arguments for each device type. TCP/IP uses the serverIp and serverPort
     * fields, not the item. USB chips add the device id and serial settings only when usbDevice is
     * set. Bluetooth adds the device address.
     */
    public void navigateToTerminal(View v, DeviceItem item) {
        // Switch to corresponding Fragment
        Bundle args = new Bundle();
        if (item != null) {
            if (item.type == SerialChipType.TCPIP) {
                args.putString("iPAddress", serverIp);
                args.putInt("port", serverPort);
            } else if (item.type == SerialChipType.FTDI || item.type == SerialChipType.MOXA) {
                if (item.usbDevice != null) {
                    args.putInt("device", item.usbDevice.getDeviceId());
                    args.putInt("port", item.portNum);
                    args.putInt("baud", baudRate);
                    args.putInt("databits", dataBits);
                    args.putInt("parity", parity);
                    args.putInt("stopbits", stopBits);
                    args.putInt("vid", item.usbDevice.getVendorId());
                    args.putInt("pid", item.usbDevice.getProductId());
                    args.putString("devNamePath", item.usbDevice.getDeviceName());
                }
            } else if (item.type == SerialChipType.BLUETOOTH || item.type == SerialChipType.BLUETOOTH_BLE) {
                if (item.bluetoothDevice != null) {
                    args.putString("BLEDevice", item.bluetoothDevice.getAddress());
                }
            } else showToast("Driver for the Device Unavailable", false);
        } else {
            showToast("Error Getting List Item, please refresh", false);
        }
        // A null item shows both toasts and skips navigation.
        if (item == null) {
            showToast("Unable to identify Type of Selected Device or Driver Not Available", false);
        } else {
            // channel is the enum ordinal, so reordering SerialChipType changes the value the
            // terminal receives.
            args.putInt("channel", item.type.ordinal());
            args.putBoolean("withIoManager", withIoManager);
            args.putBoolean("BTAllowInsecure", btAllowInsecure);
            args.putInt("SlaveID", slaveId);
            args.putString("DeviceIDData", item.toString());
            Navigation.findNavController(v).navigate(R.id.nav_terminal, args, null);
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            if (devices == null) return;
            // Any running scan stops before the click is acted on.
            stopScanning();
            // Subtracts one for the header row. Positions outside the list make getDeviceAt return
            // null.
            DeviceItem device = getDeviceAt(position - 1);
            if (device.type == SerialChipType.TCPIP) navigateToTerminal(v, device);
            else if (device.type == SerialChipType.FTDI || device.type == SerialChipType.MOXA) {
                if (device.usbDevice == null) return;
                navigateToTerminal(v, device);
            } else {
                if (device.bluetoothDevice == null) return;
                try {
                    // On API 31 and above, BLUETOOTH_CONNECT is checked before getType is called
                    // on the BluetoothDevice.
                    if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        showToast(getString(R.string.permission_required), false);
                        return;
                    }
                    // The live type decides what happens. Dual devices open a chooser whose choice
                    // goes to ConnectionTypeListener, classic or LE devices go straight to the
                    // terminal, and unknown types do nothing.
                    int type = device.bluetoothDevice.getType();
                    // UI prompt when connecting to a dual SPP-BLE device
                    if (type == BluetoothDevice.DEVICE_TYPE_DUAL) {

                        String[] bleOrBTConnectionOptions = getResources().getStringArray(R.array.mnuBLEorBT);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Connect With");
                        builder.setSingleChoiceItems(bleOrBTConnectionOptions, 0, new ConnectionTypeListener(this, device, v));
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_LE) {
                        navigateToTerminal(v, device);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Catches and prints any failure, such as a detached activity, instead of throwing.
     * longDuration selects LENGTH_LONG over LENGTH_SHORT.
     */
    public void showToast(String message, boolean longDuration) {
        try {
            Toast.makeText(getActivity(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Helper to retrieve a device item by position from the device list.
     */
    public DeviceItem getDeviceAt(int position) {
        // Returns null for a negative index or one at or past the end, for example -1 for the
        // header row, or 3 in a three-item list.
        int count = devices != null ? devices.size() : 0;
        if (count > position && position >= 0) {
            return devices.get(position);
        }
        return null;
    }

    /**
     * Initialize Bluetooth adapter.
     */
    public void initBluetooth() {
        // Takes the default adapter only when the system reports FEATURE_BLUETOOTH. Otherwise
        // bluetoothAdapter stays null and onResume shows "BLE not supported".
        PackageManager packageManager = getActivity().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // While bluetoothSupported is false, a message dialog is shown and its button choice
            // goes to a PermissionResultCallback built with 1.
            if (!bluetoothSupported) {
                MessageDialogFragment dialog = new MessageDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putString("dataKey", getString(R.string.scan_for_new_BLE_devices) + System.lineSeparator());
                dialog.setArguments(bundle);

                PermissionResultCallback buttonSelectionListener = new PermissionResultCallback(this, 1);
                dialog.onButtonSelectedListener = buttonSelectionListener;
                dialog.show(this.getParentFragmentManager(), "12B342");

            }
        }
    }


    public boolean startDeviceScan() {
        // Returns false only when a scan state is already set. Every other path returns true,
        // whether or not a scan actually started.
        if (scanState != STATE_DEFAULT) return false;
        // The state is set before the adapter and permission checks. A scan that never started
        // still leaves STATE_SCAN_BLE until stopScanning runs.
        scanState = STATE_SCAN_BLE;

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !bluetoothSupported) return true;

        // CheckBlutoothPermissions may start a permission request and return false, and then
        // nothing starts. A null scanner also leaves no scan running.
        if (scanState == STATE_SCAN_BLE && CheckBlutoothPermissions()) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bleScanner == null) {
                // Ignore.
            } else {
                List<ScanFilter> filterStandard = Arrays.asList(new ScanFilter.Builder().build());
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                if (CheckBlutoothPermissions()) {
                    // A FragmentActionRunnable built with 1 is posted on handler 10 seconds ahead,
                    // before startScan. Low-latency mode with one empty filter reports every
                    // advertiser found.
                    handler.postDelayed(new FragmentActionRunnable(this, 1), 10_000);
                    bleScanner.startScan(filterStandard, settings, scanCallback);
                } else {
                    showToast(getString(R.string.permission_denied), false);
                }
            }
        }
        if (scanState == STATE_SCAN_BT && CheckBlutoothPermissions()) {
            if (CheckBlutoothPermissions()) {
                bluetoothAdapter.startDiscovery();
            } else {
                showToast(getString(R.string.permission_denied), false);
            }
        }
        return true;
    }

    public void stopScanning() {
        try {
            if (scanState == STATE_DEFAULT) return;
            // 1: BLE scan running, 2: classic discovery running
            switch (ErrorCodes.ordinal(scanState)) {
                case 1:
                    if (bleScanner != null) bleScanner.stopScan(scanCallback);
                    break;
                case 2:
                    bluetoothAdapter.cancelDiscovery();
                    break;
            }
            scanState = STATE_DEFAULT;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean CheckBlutoothPermissions() {
        try {
            // Checks the shared static ModbusMonitor.finePermissions array. If a permission is
            // missing on API 31 and above, that array is first replaced with BLUETOOTH_CONNECT and
            // BLUETOOTH_SCAN, and every later check by any caller uses the new array.
            String[] permissions = ModbusMonitor.finePermissions;
            if (EasyPermissions.hasPermissions(getActivity().getBaseContext(), permissions)) {
                return true;
            } else {
                if (Build.VERSION.SDK_INT >= 31) {
                    ModbusMonitor.finePermissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
                }
                // Requests with code 7 and returns false at once. The grant arrives later in
                // onRequestPermissionsResult, so callers must try again rather than wait.
                EasyPermissions.requestPermissions(this, getString(R.string.location_permission_message), 7, ModbusMonitor.finePermissions);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void addDevice(BluetoothDevice device) {
        boolean deviceFound = false;
        // Linear search using BluetoothDevice.equals, which compares hardware addresses, so a
        // device reported again is not added twice.
        for (DeviceItem listEntry : devices) {
            if (listEntry.bluetoothDevice != null && listEntry.bluetoothDevice.equals(device)) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            // DEVICE_TYPE_LE becomes BLUETOOTH_BLE; classic, dual and unknown types all become
            // BLUETOOTH. onListItemClick reads the live type again to offer the dual choice.
            devices.add(new DeviceItem(this, null, 0, null,
                    device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? SerialChipType.BLUETOOTH_BLE : SerialChipType.BLUETOOTH,
                    "", "", device));
            adapter.notifyDataSetChanged();
        }
    }
}
