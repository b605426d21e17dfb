package app.modbus2;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;

import app.message.MessageType;
import codes.ErrorCodes;
import io.modbus.CrcUtils;

import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusResponse;

import java.io.File;
import java.io.IOException;

/**
 * The app's shared static helpers (also called AppUtil and Utils in the code).
 */
public final class AnalyticsLogger {

    // Text checks: a non-empty string, a whole number ("-12"), an IPv4 address
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }

    public static boolean isValidHost(String host) {
        return host != null && Patterns.IP_ADDRESS.matcher(host).matches();
    }

    // Packed settings: field n is byte n of the int, so "134217984" (0x08000100) holds 8 data bits (3), parity 0 (2), 1 stop bit (1), flow control 0 (0)
    public static int setPackedField(int packed, byte value, int field) {
        int shift = field * 8;
        return (packed & ~(0xFF << shift)) | ((value & 0xFF) << shift);
    }

    public static int getPackedField(int packed, int field) {
        return (packed >> (field * 8)) & 0xFF;
    }

    // Function code for writing count items at a 6-digit address: coils 5 or 15, holding registers 6 or 16, else -1; a code >= 0 given first is kept
    public static int getFunctionCode(int functionCode, int address, int count) {
        if (functionCode >= 0) {
            return functionCode;
        }
        switch (address / 100000) {
            case 0:
                return count > 1 ? 15 : 5;
            case 4:
                return count > 1 ? 16 : 6;
        }
        return -1;
    }

    // Point state: 1 answered, 2 answered with a Modbus exception, 3 no answer (paused)
    public static int getDeviceState(RegisterDevice device) {
        if (device.paused) {
            return 3;
        }
        return device.retryCount > 0 ? 2 : 1;
    }

    // Frames: a reply as a jamod response (MBAP for connection-state ordinals 1 to 4, RTU otherwise), hex text, a terminal request point, exception texts
    public static ModbusMessage parseResponse(int connState, int length, byte[] frame) throws IOException {
        int kind = ErrorCodes.ordinal(connState);
        boolean mbap = kind >= 1 && kind <= 4;
        ModbusResponse response = ModbusResponse.createModbusResponse(frame[mbap ? 7 : 1] & 0xFF);
        if (!mbap) {
            response.setHeadless();
        }
        BytesInputStream in = new BytesInputStream(frame);
        in.reset(frame, length);
        response.readFrom(in);
        return response;
    }

    public static String toHexString(byte[] data) {
        return CrcUtils.toHex(0, data.length, data);
    }

    /**
     * text is a 6-digit address, optionally followed by a count: "400001" reads one holding
     * register, "400001 10" ten. The point has no host yet.
     */
    public static RegisterDevice createRegisterDevice(String text, int slaveId, int connState, SerialChipType type) {
        String[] numbers = text.trim().split("\\D+");
        RegisterDevice device = new RegisterDevice("", "", connState, 502, slaveId, numbers.length > 1 ? Integer.parseInt(numbers[1]) : 1, type.ordinal());
        device.baseAddress = Integer.parseInt(numbers[0]);
        return device;
    }

    public static String getErrorText(Context context, int code) {
        String name;
        switch (code) {
            case 1:
                name = "Illegal Function";
                break;
            case 2:
                name = "Illegal Data Address";
                break;
            case 3:
                name = "Illegal Data Value";
                break;
            case 4:
                name = "Slave Device Failure";
                break;
            case 5:
                name = "Acknowledge";
                break;
            case 6:
                name = "Slave Device Busy";
                break;
            case 8:
                name = "Memory Parity Error";
                break;
            case 10:
                name = "Gateway Path Unavailable";
                break;
            case 11:
                name = "Gateway Target Device Failed to Respond";
                break;
            default:
                name = "Unknown";
                break;
        }
        return "Modbus exception " + code + ": " + name;
    }

    // Files: the app's folder of one kind, created if missing; kind 3 holds the CSV logs and imports
    public static File getStorageDir(Context context, int kind) {
        File dir = context.getExternalFilesDir(kind == 3 ? Environment.DIRECTORY_DOCUMENTS : null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        return dir;
    }

    // Handler messages: what = the MessageType ordinal, the values in the Bundle; nothing is sent without a handler
    public static void sendMessage(int item, MessageType type, Handler handler) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(type.ordinal());
        Bundle bundle = new Bundle();
        bundle.putInt("Item", item);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    public static void postMessage(String text, MessageType type, Handler handler) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(type.ordinal());
        Bundle bundle = new Bundle();
        bundle.putString("Msg", text);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    // --- register ---
    // The register editor's rows. Group values are a_2.values(8), ordinal = value - 1: 0 channel,
    // 1 TCP/IP device, 2 serial device, 3 bluetooth, 4 modbus configuration, 5 sensors, 6 math,
    // 7 coded messages. Children follow R.array CommChannelsNew, RemoteIPDevice, SerialDevice,
    // (device), ModbusRegister, the sensor names, Math and the point's own coded messages.
    // Item types (ordinal + 1): 1 none, 2 text, 3 coil checklist, 4 list, 5 long-press hint, 6 picker.

    // byte order names as CsvLogWriter reads them, indexed by RegisterDevice.getMappedByteOrder()
    public static final String[] byteOrderNames = {"ABCD_BE", "BADC_BEBS", "DCBA_LE", "CDAB_LEBS"};

    // the monitor point at this index of ModbusMonitor.monitorPoints, or null
    public static RegisterDevice getMonitorPoint(int dev) {
        java.util.Vector points = com.Syrotor.Hubble.ModbusMonitor.monitorPoints;
        if (dev >= 0 && dev < points.size()) {
            return (RegisterDevice) points.get(dev);
        }
        return null;
    }

    public static SerialChipType getType(int dev) {
        RegisterDevice device = getMonitorPoint(dev);
        return device != null ? device.getConnectionType() : SerialChipType.TCPIP;
    }

    // A group of settings for another link than the point's is hidden (TCP/IP, serial or Bluetooth)
    public static boolean isVisible(int group, int dev) {
        RegisterDevice device = getMonitorPoint(dev);
        if (device == null) {
            return true;
        }
        SerialChipType type = device.getConnectionType();
        switch (ErrorCodes.ordinal(group)) {
            case 1:
                return type == SerialChipType.TCPIP;
            case 2:
                return type == SerialChipType.FTDI || type == SerialChipType.PROLIFIC || type == SerialChipType.SILAB
                        || type == SerialChipType.MOXA || type == SerialChipType.CH34X;
            case 3:
                return type == SerialChipType.BLUETOOTH || type == SerialChipType.BLUETOOTH_BLE;
        }
        return true;
    }

    public static int getItemType(int group, int child, int dev) {
        switch (ErrorCodes.ordinal(group)) {
            case 1:
            case 6:
                return 2;
            case 2:
                return child == 0 ? 6 : 4;
            case 3:
                return 6;
            case 4:
                if (child <= 3) {
                    return 2;
                }
                // a coil point (address 0xxxxx) has no data type: its row opens the coil checklist
                RegisterDevice device = getMonitorPoint(dev);
                if (child == 4 && device != null && getFunctionCode(-1, device.baseAddress, 1) == 5) {
                    return 3;
                }
                return 4;
            case 7:
                return 5;
        }
        return 1;
    }

    // groupIndex is the group's ordinal
    public static int getInputType(int groupIndex, int child) {
        switch (groupIndex) {
            case 1:
                return child == 1 ? android.text.InputType.TYPE_CLASS_NUMBER : android.text.InputType.TYPE_CLASS_TEXT;
            case 4:
                return child == 0 ? android.text.InputType.TYPE_CLASS_TEXT : android.text.InputType.TYPE_CLASS_NUMBER;
            case 6:
                return android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        return android.text.InputType.TYPE_CLASS_TEXT;
    }

    // The entries of a list row, or null for other rows. A baud rate not in the list is added to it.
    public static String[] getItemEntries(Context context, int group, int child, RegisterDevice device) {
        android.content.res.Resources res = context.getResources();
        switch (ErrorCodes.ordinal(group)) {
            case 2:
                switch (child) {
                    case 1:
                        String[] rates = res.getStringArray(com.Syrotor.Hubble.R.array.baud_rate);
                        String rate = device != null ? String.valueOf(device.getBaudRate()) : rates[0];
                        if (java.util.Arrays.asList(rates).contains(rate)) {
                            return rates;
                        }
                        String[] more = java.util.Arrays.copyOf(rates, rates.length + 1);
                        more[rates.length] = rate;
                        return more;
                    case 2:
                        return res.getStringArray(com.Syrotor.Hubble.R.array.data_bits);
                    case 3:
                        return res.getStringArray(com.Syrotor.Hubble.R.array.parity);
                    case 4:
                        return res.getStringArray(com.Syrotor.Hubble.R.array.stop_bits);
                }
                break;
            case 4:
                switch (child) {
                    case 4:
                        return res.getStringArray(com.Syrotor.Hubble.R.array.DataTypes);
                    case 5:
                        return byteOrderNames;
                }
                break;
        }
        return null;
    }

    public static android.widget.ArrayAdapter getItemAdapter(Context context, int group, int child, int dev) {
        String[] entries = getItemEntries(context, group, child, getMonitorPoint(dev));
        return new android.widget.ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                entries != null ? entries : new String[0]);
    }

    /**
     * Reads (write false) or writes one setting of point dev. Text rows take text; list rows take
     * the entry index idx and answer with the index of the current entry; coded messages apply
     * RegisterDevice.editItem's action (2 add, 3 change, 4 up, 5 down, 6 remove, 7 remove all).
     * Returns the value after the write, or null for a row with no value or a failed write.
     */
    public static Object accessValue(Context context, int group, int child, int dev, boolean write, int idx, String text, int action) {
        RegisterDevice device = getMonitorPoint(dev);
        if (device == null) {
            return null;
        }
        try {
            switch (ErrorCodes.ordinal(group)) {
                case 1:
                    if (child == 0) {
                        if (write) {
                            device.setHost(text.trim());
                        }
                        return device.host;
                    }
                    if (write) {
                        device.port = Integer.parseInt(text.trim());
                    }
                    return device.port;
                case 2: {
                    // makes baud rate, data and stop bits valid first
                    device.validateSettings();
                    String[] entries = getItemEntries(context, group, child, device);
                    switch (child) {
                        case 0:
                            return device.host;
                        case 1:
                            if (write) {
                                device.setBaudRate(Integer.parseInt(entries[idx]));
                            }
                            return java.util.Arrays.asList(entries).indexOf(String.valueOf(device.getBaudRate()));
                        case 2:
                            if (write) {
                                device.setDataBits(Byte.parseByte(entries[idx]));
                            }
                            return java.util.Arrays.asList(entries).indexOf(String.valueOf(device.getDataBits()));
                        case 3:
                            if (write) {
                                device.setParity((byte) idx);
                            }
                            return (int) device.getParity();
                        case 4:
                            if (write) {
                                device.setStopBits(Byte.parseByte(entries[idx]));
                            }
                            return java.util.Arrays.asList(entries).indexOf(String.valueOf(device.getStopBits()));
                    }
                    break;
                }
                case 3:
                    return device.host;
                case 4:
                    switch (child) {
                        case 0:
                            if (write) {
                                device.deviceName = text;
                            }
                            return device.deviceName;
                        case 1:
                            if (write) {
                                device.unitId = Integer.parseInt(text.trim());
                            }
                            return device.unitId;
                        case 2:
                            if (write) {
                                device.baseAddress = Integer.parseInt(text.trim());
                            }
                            return device.baseAddress;
                        case 3:
                            if (write) {
                                device.length = Integer.parseInt(text.trim());
                            }
                            return device.length;
                        case 4:
                            if (write) {
                                device.setDataType(idx);
                                device.clampLength();
                            }
                            return device.getMappedDataType();
                        case 5:
                            if (write) {
                                device.setByteOrder(idx);
                            }
                            return device.getMappedByteOrder();
                    }
                    break;
                case 6: {
                    float value = write ? Float.parseFloat(text.trim()) : 0;
                    switch (child) {
                        case 0:
                            if (write) {
                                device.scale = value;
                            }
                            return String.valueOf(device.scale);
                        case 1:
                            if (write) {
                                device.offset = value;
                            }
                            return String.valueOf(device.offset);
                        case 2:
                            if (write) {
                                device.minValue = value;
                            }
                            return String.valueOf(device.minValue);
                        case 3:
                            if (write) {
                                device.maxValue = value;
                            }
                            return String.valueOf(device.maxValue);
                    }
                    break;
                }
                case 7:
                    if (write) {
                        device.editItem(text, child, action);
                    }
                    return action == 2 ? "" : device.getItemAt(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // The current value of a row as text: a list row gives its entry's name
    public static String getItemText(Context context, int group, int child, int dev) {
        Object value = accessValue(context, group, child, dev, false, -1, "", 1);
        String[] entries = getItemEntries(context, group, child, getMonitorPoint(dev));
        if (entries != null) {
            int index = value instanceof Integer ? (Integer) value : -1;
            return index >= 0 && index < entries.length ? entries[index] : "";
        }
        return value == null ? "" : String.valueOf(value);
    }

    // The text shown after a row's label; a coded message is its own label
    public static String formatValue(Context context, int group, int child, int dev) {
        if (ErrorCodes.ordinal(group) == 7) {
            return "";
        }
        return getItemText(context, group, child, dev);
    }

    public static java.util.List<String> getCodedMessages(int dev) {
        java.util.List<String> list = new java.util.ArrayList<>();
        RegisterDevice device = getMonitorPoint(dev);
        if (device != null) {
            for (int i = 0; i < device.getItemCount(); i++) {
                list.add(device.getItemAt(i));
            }
        }
        return list;
    }

    // The sensor of a point is its slot number (SensorMonitor.sensorNames position) kept in slotE; 0 is none
    public static void handleItemSelect(int dev, int child, Context context, boolean write) {
        getSelectedIndex(dev, child, context, write);
    }

    public static int getSelectedIndex(int dev, int value, Object context, boolean write) {
        RegisterDevice device = getMonitorPoint(dev);
        if (write) {
            device.slotE = String.valueOf(value);
        }
        return Integer.parseInt(device.slotE);
    }

    // Coils of a point: the first address, the count, each coil's state and the auto toggle
    public static int getCoilStart(int dev, int value, boolean write) {
        RegisterDevice device = getMonitorPoint(dev);
        if (write) {
            device.baseAddress = value;
        }
        return device.baseAddress;
    }

    public static int getCoilCount(int dev, int value, boolean write) {
        RegisterDevice device = getMonitorPoint(dev);
        if (write) {
            device.length = value;
        }
        return device.length;
    }

    public static boolean getCoilValue(int dev, int coil, boolean write, boolean value) {
        RegisterDevice device = getMonitorPoint(dev);
        if (write) {
            device.setCoil(coil, device.length, value);
        }
        return device.getCoil(coil);
    }

    public static boolean getAutoToggle(int dev, boolean write, boolean value) {
        RegisterDevice device = getMonitorPoint(dev);
        if (write) {
            device.autoToggle = value;
        }
        return device.autoToggle;
    }

    /**
     * MQTT settings in the default preferences. With null, loads them (the strings of the server
     * URI, client id, user name, password, sample topic and QoS, the use-MQTT, auto-reconnect and
     * clean-session flags); with a Bundle, stores every entry in it and returns it.
     */
    public static Bundle syncSettings(Context context, Bundle settings) {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            for (String key : settings.keySet()) {
                Object value = settings.get(key);
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else {
                    editor.putString(key, value == null ? "" : String.valueOf(value));
                }
            }
            editor.apply();
            return settings;
        }
        Bundle bundle = new Bundle();
        int[] textKeys = {com.Syrotor.Hubble.R.string.mqttServerURIKey, com.Syrotor.Hubble.R.string.mqttclinetidKey,
                com.Syrotor.Hubble.R.string.mqttusernamekey, com.Syrotor.Hubble.R.string.mqttpasswordkey,
                com.Syrotor.Hubble.R.string.mqttsampleTopicKey};
        for (int id : textKeys) {
            String key = context.getString(id);
            bundle.putString(key, prefs.getString(key, ""));
        }
        String qosKey = context.getString(com.Syrotor.Hubble.R.string.mqtt_qos_key);
        bundle.putString(qosKey, prefs.getString(qosKey, "0"));
        String useKey = context.getString(com.Syrotor.Hubble.R.string.pref_UseMQTTKey);
        bundle.putBoolean(useKey, prefs.getBoolean(useKey, false));
        String reconnectKey = context.getString(com.Syrotor.Hubble.R.string.pref_UseMQTTAutoReconnect);
        bundle.putBoolean(reconnectKey, prefs.getBoolean(reconnectKey, false));
        String cleanKey = context.getString(com.Syrotor.Hubble.R.string.pref_UseMQTTClean);
        bundle.putBoolean(cleanKey, prefs.getBoolean(cleanKey, true));
        return bundle;
    }

    // Name of a Play Billing response code
    public static String describeCode(int code) {
        switch (code) {
            case -3:
                return "SERVICE_TIMEOUT";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case -1:
                return "SERVICE_DISCONNECTED";
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
        }
        return String.valueOf(code);
    }
}
