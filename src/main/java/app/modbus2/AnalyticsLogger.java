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
import android.bluetooth.BluetoothClass;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import registers.InputRegister;
import registers.RegisterArray;
import registers.RegisterValue;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.modbus.ModbusDbHelper;
import com.Syrotor.Hubble.R;
import java.util.UUID;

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

    // --- terminal ---

    // Settings: the app's default preferences and one string written to them
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    // Scratch buffer some callers read and leave unused
    public static ByteBuffer buffer = ByteBuffer.allocate(8);

    // The name of a Bluetooth major device class
    public static String majorDeviceClassName(int majorClass) {
        switch (majorClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return "AUDIO_VIDEO";
            case BluetoothClass.Device.Major.COMPUTER:
                return "COMPUTER";
            case BluetoothClass.Device.Major.HEALTH:
                return "HEALTH";
            case BluetoothClass.Device.Major.IMAGING:
                return "IMAGING";
            case BluetoothClass.Device.Major.MISC:
                return "MISC";
            case BluetoothClass.Device.Major.NETWORKING:
                return "NETWORKING";
            case BluetoothClass.Device.Major.PERIPHERAL:
                return "PERIPHERAL";
            case BluetoothClass.Device.Major.PHONE:
                return "PHONE";
            case BluetoothClass.Device.Major.TOY:
                return "TOY";
            case BluetoothClass.Device.Major.WEARABLE:
                return "WEARABLE";
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return "UNCATEGORIZED";
        }
        return "UNKNOWN";
    }

    /*
     * The monitor points by index into ModbusMonitor.monitorPoints (the list the server serves).
     * Accessors taking (index, value, write) store value when write is set and return the point's
     * value; a missing point reads as value. A point's 6-digit address gives its area (0xxxxx
     * coils, 1xxxxx inputs, 3xxxxx input registers, 4xxxxx holding registers) and one-based
     * offset; the image is indexed from 0.
     */
    public static RegisterDevice getPoint(int index) {
        Vector points = com.Syrotor.Hubble.ModbusMonitor.monitorPoints;
        if (index < 0 || index >= points.size()) {
            return null;
        }
        return (RegisterDevice) points.elementAt(index);
    }

    public static int readMapAddress(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.baseAddress = value;
        }
        return point.baseAddress;
    }

    public static int readRegisterCount(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.length = value;
        }
        return point.length;
    }

    public static int readUnitId(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.unitId = value;
        }
        return point.unitId;
    }

    public static boolean readMapEnabled(int index, boolean value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.setEnabled(value);
        }
        return point.isEnabled();
    }

    public static int resetFunctionValue(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        return point == null ? value : getFunctionCode(point);
    }

    public static int resetDataTypeValue(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.setDataType(value);
        }
        return point.dataType;
    }

    public static float resetScaling(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.scale = value;
        }
        return point.scale;
    }

    public static float resetOffset(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.offset = value;
        }
        return point.offset;
    }

    public static int resetDataFormat(int index, int value, boolean write) {
        return resetDataTypeValue(index, value, write);
    }

    public static int resetWordOrder(int index, int value, boolean write) {
        RegisterDevice point = getPoint(index);
        if (point == null) {
            return value;
        }
        if (write) {
            point.setByteOrder(value);
        }
        return point.byteOrder;
    }

    public static int readStartAddress(int index, int value) {
        RegisterDevice point = getPoint(index);
        return point == null ? value : getMapAddress(point);
    }

    public static int readStartIndex(int index, int value) {
        return readStartAddress(index, value);
    }

    public static float readFloatResult(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? 0.0f : point.value;
    }

    // A point whose last poll answered holds values to serve
    public static boolean readRangeValid(int index) {
        RegisterDevice point = getPoint(index);
        return point != null && point.isOnline();
    }

    public static boolean readPollAllowed(int index) {
        RegisterDevice point = getPoint(index);
        return point != null && !point.paused;
    }

    public static String readMapName(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? "" : point.name;
    }

    public static float readScaleFactor(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? 1.0f : point.scale;
    }

    public static float readOffset(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? 0.0f : point.offset;
    }

    public static String readResultText(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? "" : point.getValueString();
    }

    public static String readAddressLabel(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? "" : String.valueOf(point.baseAddress);
    }

    public static String readFunctionLabel(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? "" : "FC" + getFunctionCode(point);
    }

    public static int readDataType(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? 0 : point.dataType;
    }

    public static int readLength(int index) {
        RegisterDevice point = getPoint(index);
        return point == null ? 0 : point.length;
    }

    // The phone sensor feeding a point (slotE): its row in the register editor, a SensorMonitor.sensorTypes position; 0 none
    public static int readSensorSource(int index) {
        RegisterDevice point = getPoint(index);
        try {
            return point == null ? 0 : Integer.parseInt(point.slotE.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // The sensor row feeding a point, where SensorMonitor keeps its values; 0 when no sensor feeds it
    public static int readMapLength(int index, int value, Object unused, boolean write) {
        return readSensorSource(index);
    }

    // A point's state in the server: paused while the image, not the poll, holds its values
    public static void setMapState(int index, boolean paused) {
        RegisterDevice point = getPoint(index);
        if (point != null) {
            point.setPaused(paused);
        }
    }

    public static void clearMapState(int index) {
        setMapState(index, false);
    }

    public static void setBitState(int index, int bit, boolean state) {
        RegisterDevice point = getPoint(index);
        if (point != null) {
            point.setCoilResized(bit, Math.max(point.length, bit + 1), state);
        }
    }

    public static void setBitRange(int index, int from, int count, boolean state) {
        for (int bit = from; bit < from + count; bit++) {
            setBitState(index, bit, state);
        }
    }

    public static void setResultText(int index, String text) {
        RegisterDevice point = getPoint(index);
        if (point != null) {
            point.rawValue = text;
        }
    }

    public static void applyScaling(int index, Float value, float offset, float scale) {
        RegisterDevice point = getPoint(index);
        if (point != null && value != null) {
            point.value = value * scale + offset;
        }
    }

    // Nothing in the app holds the server back
    public static boolean isProcessingSuspended() {
        return false;
    }

    public static int getMapAddress(RegisterDevice point) {
        return computeRegisterAddress(point.baseAddress, 0, 1);
    }

    // format 1: a one-based 6-digit address; otherwise already an index
    public static int computeRegisterAddress(int address, int offset, int format) {
        return (format == 1 ? address % 100000 - 1 : address) + offset;
    }

    // The read function code of a point's area
    public static int getFunctionCode(RegisterDevice point) {
        switch (point.baseAddress / 100000) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 3:
                return 4;
            default:
                return 3;
        }
    }

    // A point's values as registers, one per item: a bit is 1 or 0, a value its low 16 bits
    public static RegisterValue[] getRegisterValues(RegisterDevice point) {
        int count = Math.max(point.length, 1);
        boolean bits = point.baseAddress / 100000 < 2;
        RegisterValue[] registers = new RegisterValue[count];
        for (int i = 0; i < count; i++) {
            double value = bits ? (point.getCoil(i) ? 1 : 0) : point.getValue(i);
            registers[i] = new InputRegister(Double.isNaN(value) ? 0 : (int) value);
        }
        return registers;
    }

    // Sensor readings as registers, one per reading, padded with zeros to count; null without readings
    public static RegisterValue[] buildRegisterValues(int count, int start, int unitId, int dataType, ArrayList cells, RegisterDevice point) {
        if (cells == null) {
            return null;
        }
        RegisterValue[] registers = new RegisterValue[Math.max(count, cells.size())];
        for (int i = 0; i < registers.length; i++) {
            int value = 0;
            if (i < cells.size() && cells.get(i) instanceof Number) {
                value = ((Number) cells.get(i)).intValue();
            }
            registers[i] = new InputRegister(value);
        }
        return registers;
    }

    public static RegisterValue[] toRegisterValues(RegisterArray[] inputs) {
        RegisterValue[] registers = new RegisterValue[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            registers[i] = inputs[i] instanceof RegisterValue ? (RegisterValue) inputs[i] : new InputRegister(inputs[i].getValue());
        }
        return registers;
    }

    // Register values as text, signed when the point is
    public static String formatRegisterValues(RegisterValue[] registers, RegisterDevice point) {
        StringBuilder text = new StringBuilder();
        for (RegisterValue register : registers) {
            if (register == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(point.signed ? register.toShort() : register.toUnsignedShort());
        }
        return text.toString();
    }

    // Readings as text: "[0]v0 [1]v1" with indexes, else "v0 v1"
    public static String formatSensorValues(ArrayList values, boolean indexed) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                text.append(' ');
            }
            if (indexed) {
                text.append('[').append(i).append(']');
            }
            text.append(values.get(i));
        }
        return text.toString();
    }

    // A time reading as date and time text
    public static String formatTimeValues(ArrayList values) {
        if (values.size() < 2 || !(values.get(0) instanceof Number)) {
            return "";
        }
        // the time as toFloatArray stores it: Unix seconds in two 16-bit words, high word first
        long seconds = ((Number) values.get(0)).longValue() * 65536 + ((Number) values.get(1)).longValue();
        return DateFormat.getDateTimeInstance().format(new Date(seconds * 1000));
    }

    // --- monitor ---
    // A feature unlocked by a purchase; false until the purchase stored it
    public static boolean isFeatureEnabled(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    // Settings taken from a CSV import ("//KEY=value") or a dialog
    public static void saveSetting(Context context, String stationId, boolean commit) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(context.getString(R.string.Pref_StationID), stationId);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void saveImportedToggle(Context context, boolean udp) {
        getPreferences(context).edit().putBoolean(context.getString(R.string.pref_UDP), udp).commit();
    }

    public static void saveImportedIpAddress(Context context, String ipAddress, boolean commit) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(context.getString(R.string.Pref_IPAddress), ipAddress);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static void saveImportedPort(Context context, String port) {
        getPreferences(context).edit().putString(context.getString(R.string.Pref_Port), port).commit();
    }

    public static void saveImportedOption(Context context, boolean serverOn) {
        getPreferences(context).edit().putBoolean(context.getString(R.string.Pref_ServerOn), serverOn).commit();
    }

    // Handler messages: what = the MessageType ordinal (or the code given), the values in the Bundle
    public static void postMessage(String key1, String value1, String key2, String value2, MessageType type,
            Handler handler) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(type.ordinal());
        Bundle bundle = new Bundle();
        // an empty key is left out
        if (!key1.isEmpty()) {
            bundle.putString(key1, value1);
        }
        if (!key2.isEmpty()) {
            bundle.putString(key2, value2);
        }
        message.setData(bundle);
        handler.sendMessage(message);
    }

    // Poll counters: "cnt" every poll, "SendCnt" the answered ones
    public static void sendStatus(long requestCount, long cycleCount, int what, Handler handler) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putLong("cnt", cycleCount);
        bundle.putLong("SendCnt", requestCount);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    // Monitor points: kept in ModbusMapTable, one row per point in list order
    public static void saveMonitorPoints(Context context, Vector points) {
        ModbusDbHelper helper = new ModbusDbHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("ModbusMapTable", null, null);
            synchronized (points) {
                for (int i = 0; i < points.size(); i++) {
                    RegisterDevice device = (RegisterDevice) points.get(i);
                    ContentValues values = new ContentValues();
                    values.put("ListItemNum", i);
                    values.put("RegisterName", device.deviceName);
                    values.put("RegisterAddr", device.baseAddress);
                    values.put("RegCount", device.length);
                    values.put("OneBased", device.flags);
                    values.put("DataType", device.dataType);
                    values.put("Swap", device.byteOrder);
                    values.put("Function", device.statusWord);
                    values.put("Display", device.connectionState);
                    values.put("Gain", device.scale);
                    values.put("Offset", device.offset);
                    values.put("Min", device.minValue);
                    values.put("Max", device.maxValue);
                    values.put("SlaveID", device.unitId);
                    values.put("Protocol", device.getConnectionType().ordinal());
                    values.put("IPAddress", device.host);
                    values.put("PORT", String.valueOf(device.port));
                    values.put("UnitText", device.label);
                    values.put("StateText", device.options);
                    values.put("Misc1", device.settings);
                    values.put("Misc2", device.baudRate);
                    values.put("Misc3", device.comment);
                    values.put("Misc4", device.slotE);
                    values.put("Misc5", device.slotF);
                    values.put("Misc6", device.slotG);
                    database.insert("ModbusMapTable", null, values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            helper.close();
        }
    }

    // Fills an empty list from ModbusMapTable
    public static void loadMonitorPoints(Context context, Vector points) {
        if (!points.isEmpty()) {
            return;
        }
        ModbusDbHelper helper = new ModbusDbHelper(context);
        Cursor cursor = helper.getReadableDatabase().query("ModbusMapTable", null, null, null, null, null,
                "ListItemNum");
        try {
            while (cursor.moveToNext()) {
                RegisterDevice device = new RegisterDevice(text(cursor, "RegisterName"), text(cursor, "IPAddress"),
                        number(cursor, "Display"), Integer.parseInt(text(cursor, "PORT")), number(cursor, "SlaveID"),
                        number(cursor, "RegCount"), number(cursor, "Protocol"));
                device.host = text(cursor, "IPAddress");
                device.baseAddress = number(cursor, "RegisterAddr");
                device.flags = number(cursor, "OneBased");
                device.dataType = number(cursor, "DataType");
                device.byteOrder = number(cursor, "Swap");
                device.statusWord = number(cursor, "Function");
                device.scale = cursor.getFloat(cursor.getColumnIndex("Gain"));
                device.offset = cursor.getFloat(cursor.getColumnIndex("Offset"));
                device.minValue = cursor.getFloat(cursor.getColumnIndex("Min"));
                device.maxValue = cursor.getFloat(cursor.getColumnIndex("Max"));
                device.label = text(cursor, "UnitText");
                device.options = text(cursor, "StateText");
                device.settings = text(cursor, "Misc1");
                device.baudRate = text(cursor, "Misc2");
                device.comment = text(cursor, "Misc3");
                device.slotE = text(cursor, "Misc4");
                device.slotF = text(cursor, "Misc5");
                device.slotG = text(cursor, "Misc6");
                points.add(device);
            }
        } finally {
            cursor.close();
            helper.close();
        }
    }

    private static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value != null ? value : "";
    }

    private static int number(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    // The address the user sees, without the area digit: coil 000101 shows as 101
    public static int getDisplayAddress(RegisterDevice device) {
        return device.baseAddress % 100000;
    }

    public static boolean checkDevice(RegisterDevice device) {
        return device.isOnline();
    }

    public static String generateKey() {
        return UUID.randomUUID().toString();
    }

    // --- horizon ---
    // Horizon and Sonic driver screens (app/horizon, app/flowmeter, app/measure, sensors)

    /**
     * Unit conversions by code: 1 m/s to ft/s, 2 m³/s to US gal/min, 3 m³/s to US gal/h, 4 m³/s
     * to ft³/min, 6 m³/s to m³/h, 7 mm to in, 8 in to mm, 9 °C to °F; any other code keeps the
     * value.
     */
    public static double convertUnits(double value, int code) {
        switch (code) {
            case 1:
                return value / 0.3048;
            case 2:
                return value * 60.0 / 0.003785411784;
            case 3:
                return value * 3600.0 / 0.003785411784;
            case 4:
                return value * 60.0 / 0.028316846592;
            case 6:
                return value * 3600.0;
            case 7:
                return value / 25.4;
            case 8:
                return value * 25.4;
            case 9:
                return value * 9.0 / 5.0 + 32.0;
        }
        return value;
    }

    /** Text of a number with the given count of decimals, with a dot: formatNumber(2, 3.14159) is "3.14". */
    public static String formatNumber(int decimals, double value) {
        return String.format(java.util.Locale.US, "%." + Math.max(decimals, 0) + "f", value);
    }

    /** A reading with two decimals. */
    public static String formatValue(double value) {
        return formatNumber(2, value);
    }

    /** A reading converted with convertUnits' code, with two decimals. */
    public static String formatValue(Double value, int code) {
        return formatValue(convertUnits(value.doubleValue(), code));
    }

    /** Metric values with decimals; imperial ones converted with convertUnits' code, with precision decimals. */
    public static String formatWithUnit(app.flowmeter.UnitType system, double value, int code, int decimals, int precision) {
        if (system == app.flowmeter.UnitType.IMPERIAL) {
            return formatNumber(precision, convertUnits(value, code));
        }
        return formatNumber(decimals, value);
    }

    /** A typed number (a comma also counts as the decimal point); NaN when the text is none. */
    public static double parseNumber(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** Slider position progress of 0 to max as a value from min to maxLimit, kept within them when clamp is set. */
    public static double scaleValue(float progress, int max, float min, float maxLimit, boolean clamp) {
        double value = max != 0 ? min + (maxLimit - min) * (double) progress / max : min;
        if (clamp) {
            value = Math.max(min, Math.min(maxLimit, value));
        }
        return value;
    }

    /** A 32-bit float as two holding registers, in the point's byte order (as FrameCodec reads them). */
    public static registers.RegisterValue[] encodeRegisters(RegisterDevice device, float value) {
        int bits = Float.floatToIntBits(value);
        byte[] data = {(byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
        byte[] ordered = app.codec.FrameCodec.order(data, 0, 4, device.getMappedByteOrder());
        return new registers.RegisterValue[]{
                new registers.HoldingRegister(((ordered[0] & 0xFF) << 8) | (ordered[1] & 0xFF)),
                new registers.HoldingRegister(((ordered[2] & 0xFF) << 8) | (ordered[3] & 0xFF))
        };
    }

    /** The Horizon host (key @string/Pref_IPAddress); when checked, a stored text that is no IPv4 address gives def. */
    public static String getIpAddress(Context context, String def, boolean checked) {
        String address = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(com.Syrotor.Hubble.R.string.Pref_IPAddress), def);
        return checked && !isValidHost(address) ? def : address;
    }

    /** The Horizon TCP/IP switch (key @string/switch_tcp); off by default. */
    public static boolean isTcpEnabled(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(com.Syrotor.Hubble.R.string.switch_tcp), false);
    }

    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    /** A time in ms as Unix seconds in two 16-bit words, high word first: {hi, lo}, seconds = hi * 65536 + lo. */
    public static float[] toFloatArray(long timeMs) {
        long seconds = timeMs / 1000;
        return new float[]{(float) ((seconds >> 16) & 0xFFFF), (float) (seconds & 0xFFFF)};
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

    public static SerialChipType getType(int dev) {
        RegisterDevice device = getPoint(dev);
        return device != null ? device.getConnectionType() : SerialChipType.TCPIP;
    }

    // A group of settings for another link than the point's is hidden (TCP/IP, serial or Bluetooth)
    public static boolean isVisible(int group, int dev) {
        RegisterDevice device = getPoint(dev);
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
                RegisterDevice device = getPoint(dev);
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
        String[] entries = getItemEntries(context, group, child, getPoint(dev));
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
        RegisterDevice device = getPoint(dev);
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
        String[] entries = getItemEntries(context, group, child, getPoint(dev));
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
        RegisterDevice device = getPoint(dev);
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
        RegisterDevice device = getPoint(dev);
        if (write) {
            device.slotE = String.valueOf(value);
        }
        return Integer.parseInt(device.slotE);
    }

    // Coils of a point: the first address, the count, each coil's state and the auto toggle
    public static int getCoilStart(int dev, int value, boolean write) {
        RegisterDevice device = getPoint(dev);
        if (write) {
            device.baseAddress = value;
        }
        return device.baseAddress;
    }

    public static int getCoilCount(int dev, int value, boolean write) {
        RegisterDevice device = getPoint(dev);
        if (write) {
            device.length = value;
        }
        return device.length;
    }

    public static boolean getCoilValue(int dev, int coil, boolean write, boolean value) {
        RegisterDevice device = getPoint(dev);
        if (write) {
            device.setCoil(coil, device.length, value);
        }
        return device.getCoil(coil);
    }

    public static boolean getAutoToggle(int dev, boolean write, boolean value) {
        RegisterDevice device = getPoint(dev);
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
