/*
 * Turns one RegisterDevice into a request frame and then writes the parsed reply back into that
 * same device, so buildRequest and decodeResponse are meant to be called in that order for each
 * exchange. buildRequest spends a queued write before any read is made, picks TCP or RTU framing
 * from the connection state, and reads transaction ids from a generator shared across the whole
 * process. decodeResponse interprets register bytes using the device's length, mapped data type
 * and byte order, and order reorders each value's bytes ahead of assembly. Both methods catch
 * their own failures, returning null or an empty string rather than throwing.
 */
package app.codec;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SelectionState;
import codes.ErrorCodes;
import io.modbus.CrcUtils;
import io.modbus.TransactionIdGenerator;

import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.util.BitVector;

import java.nio.charset.StandardCharsets;

/**
 * Builds the Modbus request of a RegisterDevice and decodes the reply into it. Addresses use the
 * 6-digit numbering: 0xxxxx coils, 1xxxxx discrete inputs, 3xxxxx input registers and 4xxxxx
 * holding registers, so 400001 is holding register 0. Connection-state ordinals 1 to 4 (the
 * TCP/UDP states) frame with an MBAP header, every other state as RTU with a CRC.
 */
public final class FrameCodec {

    /**
     * Static, so every device and connection draws from one sequence of transaction ids.
     */
    public static final TransactionIdGenerator transactionIds = new TransactionIdGenerator();

    /**
     * A pending write is sent once: it is cleared here. Without one the point's block of length
     * items is read. Returns null for an address outside the four areas or an unknown write code.
     */
    public static byte[] buildRequest(RegisterDevice device) {
        ModbusRequest request;
        int reference;
        // A pending write takes the place of the read, so no read is sent in a cycle that writes.
        SelectionState write = device.pendingWrite;
        if (write != null) {
            // Cleared before the frame is built, so a write that turns out invalid or fails to
            // encode is dropped and not retried.
            device.pendingWrite = null;
            // position holds the function code; the area digit of the address is not checked
            // against it: 400010 gives 10 - 1 = 9 even for a coil write.
            reference = write.capacity % 100000 - 1;
            switch (write.position) {
                case 5:
                    // Only the first bit is written by a single-coil write.
                    request = new WriteCoilRequest(reference, write.bits.get(0));
                    break;
                case 15:
                    request = new WriteMultipleCoilsRequest(reference, BitVector.createBitVector(write.bits.bits, write.bits.size));
                    break;
                case 6:
                    request = new WriteSingleRegisterRequest(reference, write.items[0]);
                    break;
                case 16:
                    request = new WriteMultipleRegistersRequest(reference, write.items);
                    break;
                default:
                    return null;
            }
        } else {
            // 300001 gives area 3 and reference 0; 100000 gives reference -1, which is refused
            // below.
            reference = device.baseAddress % 100000 - 1;
            // Area 2, or any area of 5 and above (such as 200001), has no request type and returns
            // null.
            switch (device.baseAddress / 100000) {
                case 0:
                    request = new ReadCoilsRequest(reference, device.length);
                    break;
                case 1:
                    request = new ReadInputDiscretesRequest(reference, device.length);
                    break;
                case 3:
                    request = new ReadInputRegistersRequest(reference, device.length);
                    break;
                case 4:
                    request = new ReadMultipleRegistersRequest(reference, device.length);
                    break;
                default:
                    return null;
            }
        }
        // Catches addresses whose lower five digits are 00000.
        if (reference < 0) {
            return null;
        }
        request.setUnitID(device.unitId);
        // 260 bytes is the largest Modbus TCP frame: a 7-byte header plus a 253-byte PDU.
        BytesOutputStream out = new BytesOutputStream(260);
        try {
            int kind = ErrorCodes.ordinal(device.connectionState);
            if (kind >= 1 && kind <= 4) {
                // Only the TCP/UDP frames use a transaction id, so RTU requests draw none from the
                // shared generator.
                request.setTransactionID(transactionIds.next());
                request.writeTo(out);
            } else {
                // Headless framing leaves out the MBAP header; the CRC is then taken over every
                // byte written so far and appended in the order calculateCrc returns it.
                request.setHeadless();
                request.writeTo(out);
                int[] crc = CrcUtils.calculateCrc(out.size(), out.getBuffer());
                out.writeByte(crc[0]);
                out.writeByte(crc[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A framing error returns the same null as an invalid address, so the caller cannot
            // tell the two apart.
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Stores the reply in the point: coils and inputs in coils, registers as values of the point's
     * data type and byte order. Returns them as text ("1 0 1", "12, -3"), the text of a STRING
     * point, "OK" for a write, or the error text of a Modbus exception. A null message is parsed
     * from the frame.
     */
    public static String decodeResponse(byte[] frame, RegisterDevice device, ModbusMessage message) {
        try {
            if (message == null) {
                // The connection state picks how the raw frame is parsed, the same choice
                // buildRequest made.
                message = AnalyticsLogger.parseResponse(device.connectionState, frame.length, frame);
            }
            if (message instanceof ExceptionResponse) {
                // The device keeps its earlier values; only the error text is returned.
                return AnalyticsLogger.getErrorText(null, ((ExceptionResponse) message).getExceptionCode());
            }
            BitVector bits = null;
            if (message instanceof ReadCoilsResponse) {
                bits = ((ReadCoilsResponse) message).getCoils();
            } else if (message instanceof ReadInputDiscretesResponse) {
                bits = ((ReadInputDiscretesResponse) message).getDiscretes();
            }
            if (bits != null) {
                String text = "";
                // Stops at whichever runs out first, device.length or the bits received, so extra
                // bits are ignored.
                for (int i = 0; i < device.length && i < bits.size(); i++) {
                    device.setCoilResized(i, device.length, bits.getBit(i));
                    text += (i > 0 ? " " : "") + (bits.getBit(i) ? "1" : "0");
                }
                return text;
            }
            InputRegister[] registers;
            if (message instanceof ReadMultipleRegistersResponse) {
                registers = ((ReadMultipleRegistersResponse) message).getRegisters();
            } else if (message instanceof ReadInputRegistersResponse) {
                registers = ((ReadInputRegistersResponse) message).getRegisters();
            } else {
                // Any other parsed type, write replies included, returns OK without touching the
                // device.
                return "OK";
            }
            // The registers' bytes are joined two per register, in the order toBytes gives them,
            // before any reordering.
            byte[] data = new byte[registers.length * 2];
            for (int i = 0; i < registers.length; i++) {
                System.arraycopy(registers[i].toBytes(), 0, data, i * 2, 2);
            }
            int type = device.getMappedDataType();
            if (type == 7) {
                // ISO_8859_1 turns each byte into one character, and trim removes trailing padding
                // such as spaces or NUL bytes.
                return new String(data, StandardCharsets.ISO_8859_1).trim();
            }
            // registers per value: 2 for INT32, FLOAT32 and UINT32, 4 for DOUBLE64, INT64 and UINT64
            int width = (type == 4 || type == 5 || type == 10) ? 2 : (type == 6 || type == 11 || type == 12) ? 4 : 1;
            // Integer division drops leftover registers: 5 registers read as FLOAT32 give 2
            // values, and the fifth is ignored.
            int count = registers.length / width;
            String text = "";
            for (int i = 0; i < count; i++) {
                long raw = 0;
                byte[] ordered = order(data, i * width * 2, width * 2, device.getMappedByteOrder());
                for (byte b : ordered) {
                    // Assembles the value big-endian and unsigned: bytes 0x12, 0x34 give 0x1234;
                    // eight bytes fill the whole long.
                    raw = (raw << 8) | (b & 0xFF);
                }
                double value;
                String shown;
                switch (type) {
                    case 0:
                        // Signed 16-bit: raw 0xFFFF shows as -1, while the default case shows the
                        // same raw value as 65535.
                        value = (short) raw;
                        shown = String.valueOf((long) value);
                        break;
                    case 2:
                        value = raw;
                        shown = "0x" + Long.toHexString(raw);
                        break;
                    case 3:
                        value = raw;
                        shown = Long.toBinaryString(raw);
                        break;
                    case 4:
                        // Signed 32-bit: 0xFFFFFFFE becomes -2.
                        value = (int) raw;
                        shown = String.valueOf((long) value);
                        break;
                    case 5:
                        // The bits are read as a float: 0x3F800000 gives 1.0.
                        value = Float.intBitsToFloat((int) raw);
                        shown = String.valueOf(Float.intBitsToFloat((int) raw));
                        break;
                    case 6:
                        value = Double.longBitsToDouble(raw);
                        shown = String.valueOf(value);
                        break;
                    case 11:
                        value = raw;
                        shown = String.valueOf(raw);
                        break;
                    case 12:
                        // When the top bit is set the long is negative, and adding 2^64 gives the
                        // unsigned value as a double; raw -1 is stored as about 1.8e19 and shown
                        // exactly as 18446744073709551615.
                        value = raw < 0 ? raw + 0x1p64 : raw;
                        shown = Long.toUnsignedString(raw);
                        break;
                    default:
                        value = raw;
                        shown = String.valueOf(raw);
                        break;
                }
                // The value is stored together with the total count, and each value is stored
                // before the next one is decoded.
                device.setValue(i, count, value);
                text += (i > 0 ? ", " : "") + shown;
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            // Values stored before the failure stay in the device, and the caller receives empty
            // text.
            return "";
        }
    }

    /**
     * The bytes of one value, big-endian ABCD, put in the point's byte order: 0 ABCD, 1 BADC (bytes
     * swapped in each register), 2 DCBA (all reversed), 3 CDAB (registers reversed).
     */
    public static byte[] order(byte[] data, int offset, int length, int byteOrder) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            int from = i;
            switch (byteOrder) {
                case 1:
                    // Swaps each pair of bytes: for 4 bytes it reads from 1, 0, 3, 2, giving BADC.
                    from = i ^ 1;
                    break;
                case 2:
                    // Reverses every byte: for 2 bytes it does the same as case 1.
                    from = length - 1 - i;
                    break;
                case 3:
                    // For 4 bytes i = 0..3 reads from 2, 3, 0, 1, giving CDAB; for 8 bytes the
                    // four registers come in reverse order with each one's bytes kept; for 2 bytes
                    // nothing changes. Any byte order other than 1, 2 or 3 keeps ABCD.
                    from = length - 2 - (i & ~1) + (i & 1);
                    break;
            }
            out[i] = data[offset + from];
        }
        return out;
    }
}
