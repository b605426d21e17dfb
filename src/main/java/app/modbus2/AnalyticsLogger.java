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
}
