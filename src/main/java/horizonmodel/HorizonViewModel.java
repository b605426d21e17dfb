package horizonmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.horizon.DeviceRegistry;
import app.horizon.PointCode;
import app.horizon.SensorData;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SelectionState;
import app.modbus2.SerialChipType;

/**
 * The Horizon cabinet controller, shared by the activity and its screens: the devices the poller
 * reads (DeviceRegistry), the rows of the home screen and what the screens show from the values.
 */
public final class HorizonViewModel extends ViewModel {
    /** Devices not answering, one "name: poll text" line each; empty while all answer. */
    public final MutableLiveData<String> statusText = new MutableLiveData<>("");
    /** Names of the alarm points that are set. */
    public final MutableLiveData<List<String>> alarmList = new MutableLiveData<>(new ArrayList<>());
    public final MutableLiveData<Boolean> doorAjar = new MutableLiveData<>(false);
    public final MutableLiveData<Boolean> alarm = new MutableLiveData<>(false);
    /** Rows of the home screen: the cabinet temperature with its set point. */
    public final List<SensorData> items = new ArrayList<>();
    public final Vector devices = new Vector();

    public HorizonViewModel() {
        new DeviceRegistry().addDevices(devices);
        items.add(new SensorData());
    }

    /** Points the devices at the controller over TCP/IP (a valid host is needed) or over USB serial. */
    public final void applySettings(String host, boolean tcp) {
        for (Object entry : devices) {
            RegisterDevice device = (RegisterDevice) entry;
            if (tcp && AnalyticsLogger.isValidHost(host)) {
                device.applyConnectionType(SerialChipType.TCPIP);
                device.connectionState = 2;
                device.setHost(host);
            } else {
                device.applyConnectionType(SerialChipType.FTDI);
                device.connectionState = 7;
            }
        }
    }

    /**
     * Takes the polled values into the rows and the alarm state, and queues a set point the user
     * has released on the slider as a register write.
     */
    public final void refresh() {
        for (SensorData item : items) {
            double value = registerValue(item.sensorCode);
            item.label = Double.isNaN(value) ? "" : AnalyticsLogger.formatValue(value * item.scale + item.offset) + item.unit;
            RegisterDevice target = deviceFor(item.alarmCode);
            if (item.pendingSend && target != null) {
                SelectionState write = new SelectionState(item.alarmCode);
                write.position = AnalyticsLogger.getFunctionCode(-1, item.alarmCode, 1);
                write.setInts(new int[]{(int) Math.round((item.setPoint - item.offset) / item.scale)});
                target.pendingWrite = write;
                item.pendingSend = false;
            } else if (!item.dragging && target != null && target.pendingWrite == null) {
                double setPoint = registerValue(item.alarmCode);
                if (!Double.isNaN(setPoint)) {
                    item.setPoint = setPoint * item.scale + item.offset;
                }
            }
        }
        List<String> active = new ArrayList<>();
        boolean door = false;
        for (PointCode point : PointCode.values()) {
            RegisterDevice device = deviceFor(point.code);
            if (point.code / 100000 == 1 && device != null && device.getCoil(device.toLocalIndex(point.code))) {
                active.add(point.name().replace('_', ' '));
                door |= point == PointCode.Door_Ajar;
            }
        }
        alarmList.setValue(active);
        doorAjar.setValue(door);
        alarm.setValue(!active.isEmpty());
        String status = "";
        for (Object entry : devices) {
            RegisterDevice device = (RegisterDevice) entry;
            if (!device.isOnline()) {
                status += (status.isEmpty() ? "" : "\n") + device.deviceName + ": " + device.name;
            }
        }
        statusText.setValue(status);
    }

    /** The device whose register block holds the 6-digit address, or null. */
    public final RegisterDevice deviceFor(int address) {
        for (Object entry : devices) {
            RegisterDevice device = (RegisterDevice) entry;
            if (device.toLocalIndex(address) >= 0) {
                return device;
            }
        }
        return null;
    }

    /** The polled value at the 6-digit address; NaN before it is read. */
    public final double registerValue(int address) {
        RegisterDevice device = deviceFor(address);
        return device == null ? Double.NaN : device.getValue(device.toLocalIndex(address));
    }
}
