package io.modbus;

import net.wimpi.modbus.util.ModbusUtil;

/**
 * CRC-16/Modbus and hex text of RTU frames, by jamod's ModbusUtil.
 */
public final class CrcUtils {

    /**
     * The two CRC bytes (low byte first) over the first length bytes. Run over a whole valid frame,
     * CRC included, it gives {0, 0}.
     */
    public static int[] calculateCrc(int length, byte[] data) {
        return ModbusUtil.calculateCRC(data, 0, length);
    }

    /**
     * Bytes offset up to length as lowercase hex pairs split by spaces, e.g. "01 03 00 0a".
     */
    public static String toHex(int offset, int length, byte[] data) {
        return ModbusUtil.toHex(data, offset, length);
    }
}
