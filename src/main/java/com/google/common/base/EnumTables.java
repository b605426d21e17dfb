package com.google.common.base;

/**
 * R8's tables for the enums it unboxed (not Guava): their value arrays, and the names of the poll
 * status codes.
 */
public final class EnumTables {

    // values of an unboxed enum with count constants: its ordinals plus one, {1, ..., count}
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /**
     * Name of a poll status code, as the pollers set and show it (underscores become spaces).
     * A code no poller sets gives its number.
     */
    public static String statusName(int status) {
        switch (status) {
            case 1:
                return "OK";
            case 5:
                return "NOT_CONNECTED";
            case 7:
                return "BLUETOOTH_NOT_ENABLED";
            case 8:
                return "PROTOCOL_NOT_SUPPORTED";
            case 9:
                return "PAUSED";
            case 14:
                return "CONNECTION_ERROR";
            case 20:
                return "POLL_ERROR";
            case 21:
                return "BUSY";
            case 22:
                return "DEVICE_ERROR";
            case 25:
                return "CONNECTION_TYPE_NOT_SUPPORTED";
            case 26:
                return "NO_RESPONSE";
            case 29:
                return "REQUEST_ERROR";
            case 30:
                return "UNKNOWN_LINK_TYPE";
            case 31:
                return "NO_DEVICE";
            case 32:
                return "INVALID_BLUETOOTH_ADDRESS";
            case 33:
                return "HOST_UNREACHABLE";
            case 38:
                return "PERMISSION_REQUIRED";
            case 39:
                return "DEVICE_NOT_FOUND";
            case 40:
                return "CONNECTING";
            case 41:
                return "DISCOVERY_RUNNING";
            case 43:
                return "BLUETOOTH_ADAPTER_OFF";
            case 44:
                return "UNKNOWN_BLUETOOTH_DEVICE_TYPE";
        }
        return String.valueOf(status);
    }

    // --- horizon ---

    /** Names of the Sonic driver's register blocks (FlowMeterViewModel.openConnections), by value. */
    public static String sonicBlockName(int block) {
        switch (block) {
            case 2:
                return "Measurements";
            case 3:
                return "DeviceInfo";
            case 4:
                return "ChartData1";
            case 5:
                return "ChartData2";
        }
        return "NotSet";
    }

    /** Names of the Horizon controller's register blocks (DeviceRegistry.addDevices), by value. */
    public static String horizonBlockName(int block) {
        switch (block) {
            case 2:
                return "AlarmStatus";
            case 3:
                return "InputRegisters";
            case 4:
                return "HoldingRegisters";
        }
        return "NotSet";
    }
}
