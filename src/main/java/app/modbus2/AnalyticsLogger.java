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

    // --- horizon ---
    // Horizon and Sonic driver screens (app/horizon, app/flowmeter, app/measure, sensors)

    /** Read only to load this class (the pollers' settings watchers). */
    public static java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(8);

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
}
