/*
 * Handles taps on the device lists of a DeviceListDialog, using the route code to pick which of
 * the owner's PortEntry lists the tapped row position indexes. Bluetooth taps first stop any
 * running discovery. Classic devices are then reported through the owner's callback as BLUETOOTH
 * and LE devices as BLUETOOTH_BLE, and the dialog is dismissed if dismissOnSelect is set.
 * Dual-mode devices open the owner's connect-with chooser instead. USB taps report FTDI. Each
 * owner list must line up row for row with its ListView adapter, since the row position is used
 * directly as the list index.
 */
package app.bluetooth.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.Syrotor.Hubble.R;

import app.modbus2.SerialChipType;

/**
 * Item click handler for a device ListView, routing code 0 = newDevices, 1 = pairedDevices, 2 = usbDevices.
 */
public final class DeviceClickListener implements AdapterView.OnItemClickListener {
    /**
     * Chooses the branch in onItemClick: 0 reads newDevices, 1 reads pairedDevices, and any other
     * value reads usbDevices.
     */
    public final int mRouteCode;
    public final DeviceListDialog mOwner;

    public DeviceClickListener(DeviceListDialog owner, int routeCode) {
        mOwner = owner;
        mRouteCode = routeCode;
    }

    @Override
    public final void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
        // These are the resource ids of the placeholder rows shown when a list has no real device;
        // the newDevices branch reads their texts to recognise such rows.
        int noneFound = R.string.none_found;
        int noneAvailable = R.string.none_paired;
        switch (mRouteCode) {
            case 0: // newDevices
                try {
                    String noPaired = mOwner.getResources().getText(noneAvailable).toString();
                    String noFound = mOwner.getResources().getText(noneFound).toString();
                    // A non-null activityContext means the owner's dialog view was built; only
                    // then is permission checked, and a false result ends handling while the
                    // owner's check asks for the permission.
                    if (mOwner.activityContext != null) {
                        if (!DeviceListDialog.hasBluetoothPermission(mOwner)) {
                            return;
                        }
                        mOwner.bluetoothAdapter.cancelDiscovery();
                    }
                    String info = ((TextView) v).getText().toString();
                    if (info == noPaired || info == noFound) return;
                    // An address such as 00:11:22:33:44:55 is exactly 17 characters, so shorter
                    // row texts cannot end in one and are ignored.
                    if (info.length() < 17) return;
                    // the last 17 characters of an entry are the device address
                    String address = info.substring(info.length() - 17);
                    if (mOwner.callback == null) return;
                    if (mOwner.newDevices == null) return;
                    if (mOwner.newDevices.size() <= 0) return;
                    // The row position must fall inside newDevices, because the tapped row and the
                    // entry at the same index are taken to be the same device.
                    if (arg2 >= mOwner.newDevices.size()) return;
                    switch (mOwner.newDevices.get(arg2).device.getType())
                    {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            // In this branch the third callback argument is the entry's address
                            // field, not the device's name.
                            mOwner.callback.onDeviceSelected(SerialChipType.BLUETOOTH, address, mOwner.newDevices.get(arg2).address);
                            if (mOwner.dismissOnSelect) {
                                mOwner.dismiss();
                            }
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            mOwner.callback.onDeviceSelected(SerialChipType.BLUETOOTH_BLE, address, mOwner.newDevices.get(arg2).address);
                            if (mOwner.dismissOnSelect) {
                                mOwner.dismiss();
                            }
                            break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            // Dual-mode devices let the user choose the transport; false tells
                            // showConnectDialog to read newDevices.
                            DeviceListDialog.showConnectDialog(mOwner, arg2, false);
                            break;
                        default:
                            break;
                    }
                } catch (Resources.NotFoundException ex) {
                    // A missing placeholder string ends handling here, logged with this listener's
                    // toString() as the tag.
                    Log.d(toString(), ex.getMessage());
                }
                break;
            case 1: // pairedDevices
                try {
                    String noPaired = mOwner.getResources().getText(noneAvailable).toString();
                    String noFound = mOwner.getResources().getText(noneFound).toString();
                    if (mOwner.activityContext != null) {
                        mOwner.bluetoothAdapter.cancelDiscovery();
                    }
                    if (mOwner.callback == null) return;
                    if (mOwner.pairedDevices == null) return;
                    if (mOwner.pairedDevices.size() <= 0) return;
                    // Paired rows carry no address text, so the address and name come from the
                    // entry at the tapped position.
                    if (mOwner.pairedDevices.get(arg2) == null) return;
                    switch (mOwner.pairedDevices.get(arg2).device.getType())
                    {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC: //Bluetooth device using BR/EDR transport
                            mOwner.callback.onDeviceSelected( SerialChipType.BLUETOOTH, mOwner.pairedDevices.get(arg2).address, mOwner.pairedDevices.get(arg2).device.getName());
                            if (mOwner.dismissOnSelect) {
                                mOwner.dismiss();
                            }
                            break;
                        case BluetoothDevice.DEVICE_TYPE_LE:
                            mOwner.callback.onDeviceSelected( SerialChipType.BLUETOOTH_BLE, mOwner.pairedDevices.get(arg2).address, mOwner.pairedDevices.get(arg2).device.getName());
                            if (mOwner.dismissOnSelect) {
                                mOwner.dismiss();
                            }
                            break;
                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            // true makes showConnectDialog read the entry from pairedDevices at
                            // the same position.
                            DeviceListDialog.showConnectDialog(mOwner, arg2, true);
                            break;
                        default:
                            break;
                    }
                } catch (Resources.NotFoundException ex) {
                    Log.d(toString(), ex.getMessage());
                }
                break;
            default: // usbDevices
                try {
                    if (mOwner.activityContext != null) {
                        if (!DeviceListDialog.hasBluetoothPermission(mOwner)) {
                            return;
                        }
                    }
                    // The adapter can be null on hardware without Bluetooth, so it is checked
                    // before use, and discovery is cancelled only while it is running.
                    if (mOwner.bluetoothAdapter != null && mOwner.bluetoothAdapter.isDiscovering()) {
                        mOwner.bluetoothAdapter.cancelDiscovery();
                    }
                    if (mOwner.callback == null) return;
                    if (mOwner.usbDevices == null) return;
                    if (mOwner.usbDevices.size() <= 0) return;
                    if (mOwner.usbDevices.get(arg2) == null) return;
                    // Entries without a USB device object are skipped, so the callback only
                    // receives rows backed by a real device.
                    if (mOwner.usbDevices.get(arg2).usbDevice == null) return;
                    // The address doubles as the name, and this branch never dismisses the dialog.
                    mOwner.callback.onDeviceSelected(SerialChipType.FTDI, mOwner.usbDevices.get(arg2).address, mOwner.usbDevices.get(arg2).address );
                } catch (Resources.NotFoundException ex) {
                    Log.d(toString(), ex.getMessage());
                }
                break;
        }
    }

}
