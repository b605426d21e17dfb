package serial;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import app.modbus2.SerialChipType;

/**
 * One port a monitor point can use: a USB serial device with its driver, or a Bluetooth device.
 * address is the USB device name or the Bluetooth address.
 */
public final class PortEntry {
    public final UsbDevice usbDevice;
    public final UsbSerialDriver driver;
    public SerialChipType chipType;
    public final String address;
    public final BluetoothDevice device;
    /**
     * 1 while USB permission is still to be asked for, 2 once it is granted.
     */
    public int state;

    public PortEntry(UsbDevice usbDevice, UsbSerialDriver driver, SerialChipType chipType, String address,
            BluetoothDevice device) {
        this.usbDevice = usbDevice;
        this.driver = driver;
        this.chipType = chipType;
        this.address = address;
        this.device = device;
        this.state = usbDevice != null ? 1 : 2;
    }
}
