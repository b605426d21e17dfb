/*
 * Describes one selectable device, which may be a USB serial port, a Bluetooth device or a
 * labelled port, and builds its list text in toString. Type, label and port number stay mutable.
 */
package app.terminal;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import app.modbus2.SerialChipType;

import com.Syrotor.ui.terminal.DevicesFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.Locale;

public final class DeviceItem {
    public final UsbDevice usbDevice;
    public int portNum;
    public final UsbSerialDriver driver;
    public final String address;
    public final BluetoothDevice bluetoothDevice;
    public SerialChipType type;
    public String label;
    public final DevicesFragment fragment;

    public DeviceItem(DevicesFragment fragment, UsbDevice device, int port, UsbSerialDriver driver, SerialChipType serialType, String addr, String portLabel, BluetoothDevice btDevice) {
        this.fragment = fragment;
        this.usbDevice = device;
        this.portNum = port;
        this.driver = driver;
        this.type = serialType;
        this.address = addr;
        label = portLabel;
        bluetoothDevice = btDevice;
    }

    @Override
    public final String toString() {
        // type must be non-null, because its text is taken before any branch runs; the USB branch
        // then discards it.
        String res = type.toString();
        if(usbDevice != null) {
            final String SEP =" ";
            final Locale LOCALE = Locale.US;
            final String HEXSEP = "%04X %04X";
            // Vendor 1027 and product 24577 format as 0403 6001, giving USB 0403 6001 followed by
            // the device name.
            res = "USB"+SEP+String.format(LOCALE, HEXSEP, usbDevice.getVendorId(), usbDevice.getProductId())+SEP+usbDevice.getDeviceName();
        } else if(bluetoothDevice != null) {
            // The device name is added only when the fragment's permission check passes; the
            // device's own string is appended either way.
            if(fragment.CheckBlutoothPermissions())
                res += " "+bluetoothDevice.getName();
            res += " "+bluetoothDevice;
        } else if(label != null){
            res += " " +label+" "+this.portNum+" "+this.fragment.slaveId;
        }
        return res;
    }
}
