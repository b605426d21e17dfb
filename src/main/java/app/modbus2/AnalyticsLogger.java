package app.modbus2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import app.message.MessageType;
import app.modbus.ModbusDbHelper;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

/**
 * The app's shared static helpers (also called AppUtil and Utils in the code).
 */
public final class AnalyticsLogger {

    // --- monitor ---
    // Read and dropped by its callers
    public static ByteBuffer buffer = ByteBuffer.allocate(0);

    // The app's settings, as the settings screen stores them
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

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
        bundle.putString(key1, value1);
        bundle.putString(key2, value2);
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

    // A list row's toggle: on polls the point, off pauses it
    public static void setToggleState(int index, boolean on) {
        ((RegisterDevice) ModbusMonitor.monitorPoints.get(index)).setPaused(!on);
    }

    // True while the list holds a Bluetooth LE point
    public static boolean isBleMode() {
        for (Object point : ModbusMonitor.monitorPoints) {
            if (((RegisterDevice) point).getConnectionType() == SerialChipType.BLUETOOTH_BLE) {
                return true;
            }
        }
        return false;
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

    // One line of the CSV data log: the time, then each point's value
    public static String buildCsvLine() {
        StringBuilder line = new StringBuilder(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        for (Object point : ModbusMonitor.monitorPoints) {
            line.append(',').append(((RegisterDevice) point).getValueString());
        }
        return line.toString();
    }
}
