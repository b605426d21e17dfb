/*
 * Builds each row of a device list as a title and an info line whose content depends on the
 * entry's SerialChipType. Rows are taken by position from fragment.devices, not from the list
 * passed to the constructor, so the two must stay in step. A recycled row view is reused when one
 * is given, and a new one is inflated otherwise.
 */
package app.terminal;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.modbus2.SerialChipType;
import com.Syrotor.Hubble.R;
import com.Syrotor.ui.terminal.DevicesFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.ArrayList;
import java.util.Locale;

/// List adapter showing USB, TCP/IP and Bluetooth devices.
public final class DeviceListAdapter extends ArrayAdapter {
    public final DevicesFragment fragment;

    public DeviceListAdapter(DevicesFragment fragment, FragmentActivity activity, ArrayList deviceList) {
        super(activity, 0, deviceList);
        this.fragment = fragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View itemView = null;
        DevicesFragment fragment = this.fragment;
        DeviceItem device = (DeviceItem) fragment.devices.get(position);
        if (convertView == null) {
            itemView = fragment.getActivity().getLayoutInflater().inflate(R.layout.device_list_item, parent, false);
        } else {
            itemView = convertView;
        }
        TextView deviceTitle = (TextView) itemView.findViewById(R.id.text1);
        TextView deviceInfo = (TextView) itemView.findViewById(R.id.text2);

        UsbDevice usbDevice = device.usbDevice;
        String info = "";
        if (device.type == SerialChipType.FTDI) {

            if (device.driver == null) {
                deviceTitle.setText(R.string.no_driver);
            } else {
                int portCount = device.driver.getPorts().size();
                // A driver class named CdcAcmSerialDriver, for example, shows as CdcAcm; with more
                // than one port the port number is appended.
                String driverName = device.driver.getClass().getSimpleName().replace("SerialDriver","");
                if (portCount == 1) {
                    deviceTitle.setText(driverName);
                } else {
                    deviceTitle.setText(driverName + ", Port " + device.portNum);
                }
            }
            // Ids appear as four uppercase hex digits, so 1027 shows as 0403.
            info = String.format(Locale.US, "Vendor %04X, Product %04X", usbDevice.getVendorId(), usbDevice.getProductId());
        }

        else if (device.type == SerialChipType.MOXA) {
            deviceTitle.setText(usbDevice.getProductName());
            info = String.format(Locale.US, "Vendor %04X, Product %04X", usbDevice.getVendorId(), usbDevice.getProductId());
        }
        else if (device.type == SerialChipType.TCPIP) {
            deviceTitle.setText(device.address);
            // Shows the label, the port and the fragment's current slave id, for example
            // "<label>:502 Station ID 1".
            info = device.label + ":" + device.portNum + " Station ID " + fragment.slaveId;
        }
        else if(device.type == SerialChipType.BLUETOOTH_BLE || device.type == SerialChipType.BLUETOOTH) {
            // On API 31 and above, without BLUETOOTH_CONNECT the name and bond state cannot be
            // read, so the row is returned with its text cleared.
            if (android.os.Build.VERSION.SDK_INT >= 31 && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.BLUETOOTH_CONNECT") != 0) {
                deviceTitle.setText("");
                deviceInfo.setText("");
                return itemView;
            }

            BluetoothDevice btDevice = device.bluetoothDevice;
            // A null or empty name falls back to <unnamed>.
            String deviceName = "<unnamed>";
            if (btDevice.getName() != null && !btDevice.getName().isEmpty()) {
                deviceName = btDevice.getName();
            }
            deviceTitle.setText(deviceName);

            String auxInfo = btDevice.getAddress();
            int bondState = btDevice.getBondState();

            String bondInfo = "";

            // 10, 11 and 12 are the platform's bond states none, bonding and bonded; any other
            // value adds nothing.
            switch(bondState) {
                case 10: {
                    bondInfo = ", Not Paired";
                    break;
                }
                case 11: {
                    bondInfo = ", Pairing";
                    break;
                }
                case 12: {
                    bondInfo = ", Paired";
                    break;
                }
            }

            // Produces the address, a space, the bond text with its leading comma and another
            // space, as in "<address> , Paired BLE".
            auxInfo = auxInfo + " " + bondInfo + " ";
            int deviceType = btDevice.getType();
            String sType = "";

            // 1, 2 and 3 are the platform's classic, low-energy and dual device types; an unknown
            // type leaves the suffix empty.
            switch(deviceType) {
                case 1: {
                    sType = "BR/EDR";
                    break;
                }
                case 2: {
                    sType = "BLE";
                    break;
                }
                case 3: {
                    sType = "DUAL";
                    break;
                }
            }

            auxInfo = auxInfo + sType;
            info = auxInfo;

        } else {
            // Any other chip type gets fixed placeholder text.
            deviceTitle.setText("Unknown");
            info = "Net Set";
        }

        deviceInfo.setText(info);
        return itemView;
    }

}
