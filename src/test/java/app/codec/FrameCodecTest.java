/*
 * Checks the RTU side of frame handling: the Modbus CRC, the request built for a serial point, the
 * decoding of an exception reply, and reading and writing the serial settings packed into a
 * point's settings string.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import io.modbus.CrcUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RTU frames of serial points, the CRC and the packed serial settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {
    // ModbusMonitor.buildTestFrame: unit 1 reads 10 coils from address 0, then the CRC
    static final byte[] TEST_FRAME = {0x01, 0x01, 0x00, 0x00, 0x00, 0x0A, (byte) 0xBC, 0x0D};

    @Test
    public void rtuFramesCarryAValidCrc() throws Exception {
        assertArrayEquals(new int[]{0xBC, 0x0D}, CrcUtils.calculateCrc(6, TEST_FRAME));
        // Running the CRC over a frame that already ends in its own CRC gives zero, which is the
        // check a receiver can make on a whole frame.
        assertArrayEquals(new int[]{0, 0}, CrcUtils.calculateCrc(8, TEST_FRAME));

        // connection state 7 (serial) frames as RTU
        RegisterDevice serial = new RegisterDevice("p", "", 7, 0, 1, 10, 1);
        // The one-based coil address 1 is sent as address 0, and the point's count of 10 appears
        // as 0x0A in the frame.
        serial.baseAddress = 1;
        assertArrayEquals(TEST_FRAME, FrameCodec.buildRequest(serial));

        // Function 0x83 is function 3 with the exception bit 0x80 set, followed by exception code
        // 2 and the CRC.
        byte[] exception = {0x01, (byte) 0x83, 0x02, (byte) 0xC0, (byte) 0xF1};
        assertEquals(2, serial.updateRetryCount(AnalyticsLogger.parseResponse(7, exception.length, exception)));
        assertEquals("Modbus exception 2: Illegal Data Address", FrameCodec.decodeResponse(exception, serial, null));
    }

    @Test
    public void serialSettingsArePackedOneBytePerField() {
        RegisterDevice serial = new RegisterDevice("p", "", 7, 0, 1, 1, 1);
        serial.settings = "134217984";
        assertEquals(8, serial.getDataBits());
        assertEquals(0, serial.getParity());
        assertEquals(1, serial.getStopBits());
        serial.setStopBits((byte) 2);
        serial.setDataBits((byte) 7);
        assertEquals("117441024", serial.settings);
        // Changing the data bits and stop bits leaves the baud rate at 9600.
        assertEquals(9600, serial.getBaudRate());
    }
}
