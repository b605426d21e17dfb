/*
 * Builds a dialog listing paired Bluetooth devices, devices found by discovery and, when
 * usbDevices is set beforehand, a USB device, and reports the user's choice through callback.
 * onCreateDialog inflates the layout, wires each ListView to a DeviceClickListener by route code
 * and registers receiver for device-found and discovery-finished broadcasts. It then fills the
 * paired list according to BTState and permission. The scan button's ClickDispatcher calls
 * startScan, which retitles the dialog and restarts discovery. Each PortEntry list is read by row
 * position, so it must stay aligned with its adapter; onDestroyView and onDestroy cancel discovery
 * and unregister the receiver.
 */
package app.bluetooth.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.l0_2;
import androidx.fragment.app.DialogFragment;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import java.util.ArrayList;
import java.util.Set;

import app.modbus2.AnalyticsLogger;
import app.modbus2.SerialChipType;
import dialogs.DialogButtonListener;
import codes.ErrorCodes;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import serial.PortEntry;

public final class DeviceListDialog extends DialogFragment {

    public final static int NONE_VALUE=0x00000000;
    /**
     * Set in onCreateDialog from the default adapter; it stays null on hardware without Bluetooth,
     * which hides the scan button and the paired title.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * DeviceClickListener route 0 and showConnectDialog index this list by the tapped row of
     * newDevicesAdapter.
     */
    public final ArrayList<PortEntry> newDevices = new ArrayList<>();
    /**
     * Must be assigned before onCreateDialog; null hides the whole USB section in setupUsbDevices.
     */
    public ArrayList<PortEntry> usbDevices = null;
    public final ArrayList<PortEntry> pairedDevices = new ArrayList<>();
    /**
     * Set from the inflated view in onCreateDialog; non-null is the signal, used across this class
     * and DeviceClickListener, that permission checks and discovery cancels may run.
     */
    public Context activityContext=null;
    public ArrayAdapter<String> newDevicesAdapter, usbAdapter, pairedAdapter;
    public View dialogView;
    /**
     * Must be set by the host before a row is tapped; while null, DeviceClickListener returns
     * without reporting anything.
     */
    public ConnectionCallback callback;
    public Context appContext;
    public androidx.appcompat.app.AlertDialog.Builder alertDialog;
    public Button mScanButton;
    public int BTState=1; // 1 is replaced by the default state from ModbusMonitor
    /**
     * Registered on appContext in onCreateDialog and unregistered in onDestroyView and onDestroy.
     */
    public final l0_2 receiver = new l0_2(this,3);
    /**
     * When true, picking a classic or LE device dismisses this dialog right after the callback.
     */
    public boolean dismissOnSelect=true;
    /**
     * The second constructor argument is the route code that selects the backing list: 0 new, 1
     * paired, 2 USB.
     */
    public final DeviceClickListener newDevicesClickListener = new DeviceClickListener(this, 0);
    public final DeviceClickListener pairedClickListener = new DeviceClickListener(this, 1);
    public final DeviceClickListener usbClickListener = new DeviceClickListener(this, 2);

    /**
     * Returns true when every permission in ModbusMonitor.finePermissions is held. Otherwise it
     * requests them with code 7, which the annotation ties to re-running this method after a
     * grant, and returns false. Any exception also yields false.
     */
    @AfterPermissionGranted(7)
    private boolean CheckBlutoothPermissions(){
        try{
            if (EasyPermissions.hasPermissions(getActivity(), ModbusMonitor.finePermissions)) {
                return true;
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.location_permission_message), 7, ModbusMonitor.finePermissions);
                return false;
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This context is used both to register and to unregister receiver, so the two calls must
        // go through the same object.
        appContext = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() !=null) {
            // A negative or missing index keeps BTState at 1, which onCreateDialog then replaces
            // with ModbusMonitor.btState.
            int index=getArguments().getInt("BTState");
            if (index>=0) {
                BTState=com.google.common.base.EnumTables.values(10)[index];
            }
        }
    }
    /**
     * Only the first entry's address is added as a row, so the USB list shows a single row at
     * position 0, matching usbDevices.get(0) in the click listener.
     */
    private void setupUsbDevices(View view)
    {
        if (usbDevices ==null) {
            dialogView.findViewById(R.id.title_usb_devices).setVisibility(View.GONE);
            dialogView.findViewById(R.id.usb_devices_list).setVisibility(View.GONE);
            return;
        }
        dialogView.findViewById(R.id.title_usb_devices).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.usb_devices_list).setVisibility(View.VISIBLE);
        usbAdapter = new ArrayAdapter<>(view.getContext(), R.layout.device_name);
        ListView deviceListView = view.findViewById(R.id.usb_devices_list);
        deviceListView.setAdapter(usbAdapter);
        deviceListView.setOnItemClickListener(usbClickListener);
        usbAdapter.add(usbDevices.get(0).address);
    }
    /**
     * Static bridge that lets DeviceClickListener reach the private permission check.
     */
    public static boolean hasBluetoothPermission(DeviceListDialog context) {
        return context.CheckBlutoothPermissions();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog built below hosts the view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.device_list, null);
        dialogView = view;
        try{
            activityContext = view.getContext();
            mScanButton = view.findViewById(R.id.button_scan);
            // Code 0 makes the dispatcher call startScan with this dialog and the button.
            mScanButton.setOnClickListener(new ClickDispatcher(this, 0));
        }
        catch (Exception e){
            Log.e(toString(), e.getMessage());
        }
        // This setup has its own try, so a failure in it still leaves the paired-list logic and
        // the dialog builder below able to run.
        try{
            pairedAdapter = new ArrayAdapter<>(view.getContext(), R.layout.device_name);
            newDevicesAdapter = new ArrayAdapter<>(view.getContext(), R.layout.device_name);
            // Find and set up the ListView for paired devices
            ListView pairedListView = view.findViewById(R.id.paired_devices);
            pairedListView.setAdapter(pairedAdapter);
            pairedListView.setOnItemClickListener(pairedClickListener);
            // Find and set up the ListView for newly discovered devices
            ListView newDevicesListView = dialogView.findViewById(R.id.new_devices);
            newDevicesListView.setAdapter(newDevicesAdapter);
            newDevicesListView.setOnItemClickListener(newDevicesClickListener);
            // Initialize the USBDevices
            setupUsbDevices(view);
            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registration uses appContext, the context given to onAttach, so the unregister calls
            // must use the same one.
            appContext.registerReceiver(receiver, filter);
            // Get the local Bluetooth adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Exception e){
            Log.e(toString(), e.getMessage());
        }

        try{
            // Clearing keeps the list aligned with the freshly created pairedAdapter, which starts
            // empty.
            if (pairedDevices!=null)
                pairedDevices.clear();
            if (bluetoothAdapter == null) { // Device does not support Bluetooth
                mScanButton.setVisibility(View.GONE);
                dialogView.findViewById(R.id.title_paired_devices).setVisibility(View.GONE);
            }
            else {
                // 1 means no state was passed in arguments, so the value is taken from
                // ModbusMonitor.btState.
                if (BTState == 1) {
                    BTState = ModbusMonitor.btState;
                }
                int stateIndex = ErrorCodes.ordinal(BTState);
                // For ordinal 0 or 1, the paired list only shows the turn-on-Bluetooth message and
                // scanning is not offered.
                if (stateIndex == 0 || stateIndex == 1) {
                    if (pairedAdapter!=null){
                        String msgneedBT = getResources().getText(R.string.turn_on_bluetooth).toString();
                        // This row has no entry in pairedDevices, so tapping it stops at the size
                        // check in DeviceClickListener.
                        addUniqueItem(pairedAdapter, msgneedBT);
                    }
                    mScanButton.setVisibility(View.GONE);
                }
                else  {
                   // Without permission, the paired list shows the location-permission message and
                   // the scan button keeps its layout visibility.
                   if (CheckBlutoothPermissions()) {
                       if (populatePairedDevices()) {
                           dialogView.findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                       }
                       mScanButton.setVisibility(View.VISIBLE);
                   }
                   else {
                       if (pairedAdapter!=null) {
                           String msgneedloc = getResources().getText(R.string.LocationPermissionrequiredGPSSensor).toString();
                           addUniqueItem(pairedAdapter,msgneedloc);
                       }
                   }
                }
            }
        } catch (Resources.NotFoundException ignored) {

        }
        alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        // A title given before create() keeps the title area, so the scan can retitle it.
        alertDialog.setTitle(R.string.bluetooth);
        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogButtonListener(this,  1));
        return alertDialog.create();
    }
    /**
     * Shows a chooser for a dual-mode device. Radio index 0 selects BLUETOOTH_BLE, 1 selects
     * BLUETOOTH, and any other index leaves MAX. It then reports the entry through callback and
     * dismisses both this chooser and the device list. ispaired decides whether arg2 indexes
     * pairedDevices or newDevices.
     */
    public static void showConnectDialog(DeviceListDialog deviceListDialog, int arg2, boolean ispaired) {
        String[] items = deviceListDialog.getResources().getStringArray(R.array.mnuBLEorBT);
        AlertDialog.Builder dialog = new AlertDialog.Builder(deviceListDialog.getActivity());
        dialog.setTitle("Connect With");
        int checkedItem = 0; // this is the index of the item you want checked
        // Single choice dialog with radio buttons
        dialog.setSingleChoiceItems(items, checkedItem, (dialogInterface, i)-> {
            // This method is called when a radio button is selected
            try {
                // arg2 is the row position from the original tap, so the chosen list must still
                // hold the same entries.
                PortEntry target =  (ispaired) ? deviceListDialog.pairedDevices.get(arg2): deviceListDialog.newDevices.get(arg2);
                target.chipType= SerialChipType.MAX;
                if (i==0) target.chipType = SerialChipType.BLUETOOTH_BLE;
                if (i==1) target.chipType = SerialChipType.BLUETOOTH;
                // Once the view exists, missing permission returns before either dialog is
                // dismissed.
                if (deviceListDialog.activityContext!=null) {
                    if (!deviceListDialog.CheckBlutoothPermissions()) {
                        return;
                    }
                    deviceListDialog.callback.onDeviceSelected(target.chipType,target.address,target.device.getName());
                }
                deviceListDialog.dismiss();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            dialogInterface.dismiss();
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }
     /**
      * Runs only if permission is held; otherwise the check requests it and the button stays
      * visible. On success the title changes to the scanning text, the new-devices section
      * appears, discovery restarts and the button hides.
      */
     public static void startScan(DeviceListDialog owner, View view) {
        if (owner.CheckBlutoothPermissions()) {
            try {
                owner.getDialog().setTitle(owner.getString(R.string.scanning));
                owner.dialogView.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
                if (owner.activityContext != null) {
                    if (!owner.CheckBlutoothPermissions()) {
                        Toast.makeText(owner.activityContext, "Bluetooth SCAN Permission Missing", Toast.LENGTH_SHORT).show();
                    } else {
                        // A discovery already running is cancelled first, so startDiscovery always
                        // begins a fresh one.
                        if (owner.bluetoothAdapter.isDiscovering()) {
                            owner.bluetoothAdapter.cancelDiscovery();
                        }
                        owner.bluetoothAdapter.startDiscovery();
                    }
                }
            } catch (Exception e) {
                Log.e(owner.toString(), e.getMessage());
            }
            view.setVisibility(View.GONE);
        }
    }
    /**
     * Returns false, adding the none-paired row, when the adapter reports no bonded devices or a
     * string resource is missing. Otherwise it adds one PortEntry and one adapter row per bonded
     * device and returns true, which makes the paired title visible.
     */
    private boolean populatePairedDevices() {
        Set<BluetoothDevice> pairedDevices;
        try {
            pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices == null || pairedDevices.size() <= 0) {
                String noDevices = getResources().getText(R.string.none_paired).toString();
                if (pairedAdapter != null) addUniqueItem(pairedAdapter, noDevices);
                return false;
            }
            if (pairedDevices.size() <= 0) {
                return false;
            }
        } catch (Resources.NotFoundException ignore) {
            return false;
        }
        try {
            for (BluetoothDevice curDevice : pairedDevices) {
                 // Adding the entry before the row keeps pairedDevices in the same iteration order
                 // as the adapter rows.
                 addPairedDevice(curDevice);
                 if (curDevice != null)
                 {
                    String deviceMajorClass = "";
                    try {
                        // The readable class name comes from AnalyticsLogger; any failure, such as
                        // a device with no Bluetooth class, leaves the text empty.
                        int majorClass = curDevice.getBluetoothClass().getMajorDeviceClass();
                        deviceMajorClass =AnalyticsLogger.majorDeviceClassName(majorClass);
                    } catch (Exception ex) {
                    }
                    // The bond state is appended after a newline. A bonded device whose class
                    // lookup failed gets just a newline and BOND_BONDED, which then sits between
                    // the name and the address.
                    switch (curDevice.getBondState()) {
                        case BluetoothDevice.BOND_NONE:
                            deviceMajorClass += "\nBOND_NONE";
                            break;
                        case BluetoothDevice.BOND_BONDING:
                            deviceMajorClass += "\nBOND_BONDING";
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            deviceMajorClass += "\nBOND_BONDED";
                            break;
                    }
                    String deviceData;
                    if (deviceMajorClass=="")
                         deviceData=curDevice.getName() + System.lineSeparator()+curDevice.getAddress();
                    else
                         deviceData=curDevice.getName() + System.lineSeparator()+deviceMajorClass +System.lineSeparator()+curDevice.getAddress();
                    if (deviceData!="" && pairedAdapter!=null)
                        addUniqueItem(pairedAdapter, deviceData);
                }
            }
        }catch (Resources.NotFoundException ignore) {}
        return true;
    }
    /**
     * Wraps the device in a PortEntry of chip type BLUETOOTH, keyed by its address, with a null
     * guard on the list and exceptions only printed.
     */
    private void addPairedDevice(BluetoothDevice device) {
        if (pairedDevices == null)
           return;
        try {
            boolean found = false;
            for (int i = 0; i < pairedDevices.size(); i++) {
                PortEntry info = pairedDevices.get(i);
                if (""== device.getAddress()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                PortEntry entry = new PortEntry(null, null, SerialChipType.BLUETOOTH,device.getAddress(),device);
                pairedDevices.add(entry);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Adds item unless an equal string is already present, using a linear scan with equals. For
     * rows A and B, adding B changes nothing, while adding C gives three rows. A null adapter is a
     * no-op.
     */
    public static void addUniqueItem(ArrayAdapter adapter, String item) {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        boolean found = false;
        for (int x = 0; x < count; x++) {
            String nextItem = (String) adapter.getItem(x);
            if (nextItem != null && nextItem.equals(item)) {
                found = true;
                break;
            }
        }
        if (found == false) {
            adapter.add(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Cancels discovery when the view was built, then unregisters receiver. If onDestroyView
     * already unregistered it, Android throws IllegalArgumentException here, which the catch logs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (activityContext!=null) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
            appContext.unregisterReceiver(receiver);
        }
        catch (Exception e){
            Log.e(toString(), e.getMessage());
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (activityContext!=null && bluetoothAdapter != null) {
                //noinspection ConstantConditions
                if (!CheckBlutoothPermissions()){
                    return;
                }
                bluetoothAdapter.cancelDiscovery();
            }
            appContext.unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.e(toString(), e.getMessage());
        }
    }
}
