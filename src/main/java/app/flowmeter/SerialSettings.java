package app.flowmeter;

import androidx.lifecycle.d0_2;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;

public final class SerialSettings {
    public String[] flowOptions;
    public String[] parityOptions;
    public boolean tcpEnabled = false;
    public String ipAddress = "";
    public boolean dirty = true;
    public int baudRate = 115200;
    public byte dataBits = 8;
    public byte stopBits = 2;
    public byte mode = 1;
    public byte parity = 1;
    public byte flowControl = 0;
    public final d0_2 value = new d0_2();

    /**
     * Type 0 selects serial and type 1 selects TCP. Any other type changes nothing but the dirty
     * flag.
     */
    public final void setConnection(int connectionType, String address) {
        if (connectionType != 0) {
            if (connectionType == 1) {
                // An invalid host keeps the previous address, but TCP is still switched on.
                if (AnalyticsLogger.isValidHost(address)) {
                    this.ipAddress = address;
                }
                this.tcpEnabled = true;
            }
        } else {
            this.tcpEnabled = false;
        }
        this.dirty = true;
    }

    public final void applyTo(RegisterDevice registerDevice) {
        if (this.tcpEnabled) {
            if (this.ipAddress != "") {
                registerDevice.applyConnectionType(SerialChipType.TCPIP);
                registerDevice.connectionState = 2;
                registerDevice.setHost(this.ipAddress);
            }
        } else {
            registerDevice.applyConnectionType(SerialChipType.FTDI);
            registerDevice.connectionState = 7;
            registerDevice.setBaudRate(this.baudRate);
            registerDevice.setDataBits(this.dataBits);
            registerDevice.setStopBits(this.stopBits);
            registerDevice.setParity(this.parity);
            byte b = this.flowControl;
            try {
                // Flow control is merged into the numeric settings string. A non-numeric string
                // throws and is left as it was.
                registerDevice.settings = String.valueOf(AnalyticsLogger.setPackedField(Integer.valueOf(registerDevice.settings).intValue(), b, 0));
            } catch (Exception unused) {
            }
        }
        // Runs on both paths, so unitId always follows mode.
        registerDevice.unitId = this.mode;
    }
}
