/*
 * Picks its branch from taskId on every broadcast, so one receiver class can serve the USB
 * permission request, two Bluetooth scan screens, the Modbus monitor, the sensor monitor and the
 * terminal, each with its own instance. The action and any USB device are read once, before the
 * switch, whether or not the branch uses them. Every branch runs inside a single try, so a target
 * of the wrong type or a call that throws is printed and the broadcast is otherwise dropped. A
 * taskId that has no case, such as 1 or 7, makes the receiver do nothing.
 */
package androidx.appcompat.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.activity.b_2;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;
import com.Syrotor.ui.terminal.DevicesFragment;
import com.Syrotor.ui.terminal.TerminalFragment;

import app.bluetooth.dialog.DeviceListDialog;
import app.modbus2.SerialChipType;
import sensors.SensorMonitor;
import serial.PortEntry;

/**
 * Broadcast receiver that acts on one of several targets, selected by an id: 0 a USB permission
 * answer stored in a one-slot array, 3 Bluetooth discovery for DeviceListDialog, 4 USB attach and
 * detach for ModbusMonitor, 5 SensorMonitor, 6 Bluetooth discovery for DevicesFragment, 8 USB
 * permission, attach and detach for TerminalFragment.
 */
public final class l0_2 extends BroadcastReceiver {
    /**
     * Fixed at construction and compared on each broadcast; the receiver never changes branch.
     */
    public final int taskId;
    /**
     * Its type has to match taskId, because each branch casts it; a mismatch throws
     * ClassCastException, which the catch below prints.
     */
    public final Object target;

    public l0_2(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Null when the broadcast carries no device, as with the Bluetooth actions; only the USB
        // branches use it.
        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        try {
            switch (this.taskId) {
                case 0: {
                    // Only slot 0 is written, so the caller has to read the answer from that same
                    // array after this broadcast.
                    final Boolean[] granted = (Boolean[]) this.target;
                    // The request's PendingIntent is immutable, so the grant flag may be missing:
                    // the USB manager is asked as well.
                    final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                    // True when either source reports a grant; with no device in the intent only
                    // the extra counts, and a missing extra reads as false.
                    granted[0] = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            || (usbDevice != null && usbManager.hasPermission(usbDevice));
                    break;
                }
                case 3: {
                    final DeviceListDialog dialog = (DeviceListDialog) this.target;
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Null devices and paired ones are skipped, so the list only gains devices
                        // that are not yet bonded.
                        if (device == null || device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            break;
                        }
                        // Matching is by address, so a device found twice in one scan is listed
                        // once; return ends onReceive, which here works the same as break.
                        for (PortEntry entry : dialog.newDevices) {
                            if (device.getAddress().equals(entry.address)) {
                                return;
                            }
                        }
                        // Row and list entry are added together, so a row's position indexes
                        // newDevices.
                        dialog.newDevices.add(new PortEntry(null, null, SerialChipType.BLUETOOTH, device.getAddress(), device));
                        dialog.newDevicesAdapter.add(device.getName() + System.lineSeparator() + device.getAddress());
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // The placeholder row is added only if the scan found no new device.
                        if (dialog.newDevices.isEmpty()) {
                            DeviceListDialog.addUniqueItem(dialog.newDevicesAdapter, dialog.getString(R.string.none_found));
                        }
                    }
                    break;
                }
                case 4: {
                    final ModbusMonitor monitor = (ModbusMonitor) this.target;
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        // The port entry goes, and polling stops rather than talking to a gone
                        // device.
                        ModbusMonitor.updatePortList(usbDevice, null, false);
                        monitor.stopComm();
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // True adds the newly attached device's port entry.
                        ModbusMonitor.updatePortList(usbDevice, null, true);
                    }
                    break;
                }
                case 5:
                    ((SensorMonitor) this.target).registerModbusSensors();
                    break;
                case 6: {
                    final DevicesFragment fragment = (DevicesFragment) this.target;
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            // Duplicate handling is left to addDevice; only a missing device is
                            // filtered out here.
                            fragment.addDevice(device);
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // The end of discovery stops the fragment's scan.
                        fragment.stopScanning();
                    }
                    break;
                }
                case 8: {
                    final TerminalFragment fragment = (TerminalFragment) this.target;
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                        // Any detach disconnects; the detached device is not compared with the
                        // connected one.
                        fragment.disconnect(true);
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                        // Attaching posts the fragment's b_2 task 14 to its UI handler, the same
                        // task a granted permission posts below.
                        fragment.uiHandler.post(new b_2(fragment, 14));
                    } else if (TerminalFragment.usbSession != null) {
                        // A permission answer: the grant extra cannot be filled into the immutable
                        // request, so the USB manager is asked.
                        if (TerminalFragment.usbSession.hasUsbPermission(fragment.devicePath)) {
                            // One connection type stores permission state 3 and every other type
                            // stores 1, before task 14 is posted as on attach.
                            fragment.permissionState = fragment.connectionType == SerialChipType.MOXA ? 3 : 1;
                            fragment.uiHandler.post(new b_2(fragment, 14));
                        } else {
                            // A denial only shows a status line; no new permission request is made
                            // here.
                            fragment.showStatus("connection failed: permission denied");
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Failures from any branch end here, and onReceive returns normally.
            e.printStackTrace();
        }
    }
}
