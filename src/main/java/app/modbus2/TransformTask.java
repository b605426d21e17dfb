/*
 * A Runnable whose mode picks its work. Mode 0 ends after one division and shows nothing. Any
 * other mode walks ModbusMonitor.monitorPoints, sets each RegisterDevice's connection type
 * according to its current type, applies that device's address offset, and then reports completion
 * with the version number.
 */
package app.modbus2;

import com.Syrotor.Hubble.ModbusMonitor;

import java.util.Iterator;
import java.util.Vector;

public final class TransformTask implements Runnable {
    public final int mode;
    public final ModbusMonitor monitor;
    public final int version;

    public TransformTask(ModbusMonitor monitor, int version, int mode) {
        this.mode = mode;
        this.monitor = monitor;
        this.version = version;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int version = this.version;
        ModbusMonitor monitor = this.monitor;
        switch (mode) {
            case 0:
                try {
                    int interval = version / 8;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            default:
                try {
                    // An exception anywhere in the pass, such as a list entry that is not a
                    // RegisterDevice, stops the pass and leaves the remaining points unchanged.
                    Vector vector = ModbusMonitor.monitorPoints;
                    if (vector != null) {
                        Iterator it = vector.iterator();
                        while (it.hasNext()) {
                            RegisterDevice regDevice = (RegisterDevice) it.next();
                            // Ordinals 1 to 6 all map to FTDI and ordinal 7 maps to BLUETOOTH.
                            // Ordinal 0 and any other ordinal keep their type but still get the
                            // address offset below.
                            switch (regDevice.getConnectionType().ordinal()) {
                                case 1:
                                case 2:
                                    regDevice.applyConnectionType(SerialChipType.FTDI);
                                    regDevice.updateState();
                                    break;
                                case 3:
                                    regDevice.applyConnectionType(SerialChipType.FTDI);
                                    regDevice.updateState();
                                    break;
                                case 4:
                                case 5:
                                    regDevice.applyConnectionType(SerialChipType.FTDI);
                                    regDevice.updateState();
                                    break;
                                case 6:
                                    regDevice.applyConnectionType(SerialChipType.FTDI);
                                    regDevice.updateState();
                                    break;
                                case 7:
                                    regDevice.applyConnectionType(SerialChipType.BLUETOOTH);
                                    regDevice.updateState();
                                    break;
                            }
                            // Runs for every point whatever its ordinal, after any type change and
                            // state update.
                            regDevice.applyAddressOffset();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shown even when the pass stopped early. For example, version 3 gives "Transform
                // Complete v3".
                monitor.showMessage("Transform Complete v" + version, false);
                return;
        }
    }
}
