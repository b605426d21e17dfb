/*
 * Tests UsbSerialManager against a Robolectric UsbManager whose only attached device is the one a
 * test builds, with a FakeUsbConnection answering on the device's side. attach() clears earlier
 * devices, registers the new one with permission at PATH, and installs its fake as the connection
 * openDevice returns. The fake's device function answers each written request, or stays silent
 * when it returns null. Assertions then check what the manager returned and what the fake recorded
 * as bulk bytes and control requests.
 */
package app.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.data.ContentTable2;
import app.data.EncodedPayload;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;
import io.modbus.CrcUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * USB serial through UsbSerialManager, with Robolectric's UsbManager holding the device and a
 * FakeUsbConnection playing it: a CDC-ACM Modbus slave, and MOXA UPorts that take firmware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFakeUsbManager.class)
public class UsbSerialManagerTest {
    public static final String PATH = "/dev/bus/usb/001/002";
    static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;

    public static UsbInterface usbInterface(int id, int interfaceClass, int subclass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "", interfaceClass, subclass, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    // Attaches the device at PATH with permission granted; its connection is the returned fake.
    public static FakeUsbConnection attach(int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 100);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(PATH, vendorId, productId, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Earlier tests leave their device in the shared manager; removing them all keeps this one
        // alone at index 0.
        for (UsbDevice attached : usbManager.getDeviceList().values()) {
            shadowOf(usbManager).removeUsbDevice(attached);
        }
        // true marks the device as permitted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // From now on, openDevice calls for any device return this fake.
        ShadowFakeUsbManager.connection = new FakeUsbConnection(device);
        return ShadowFakeUsbManager.connection;
    }

    /**
     * Copies the low byte of each value, then appends the two CRC bytes that CrcUtils computes
     * over them; withCrc(1, 3, 2, 0x12, 0x34) yields a seven-byte reply.
     */
    public static byte[] withCrc(int... frame) {
        byte[] bytes = new byte[frame.length + 2];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        int[] crc = CrcUtils.calculateCrc(frame.length, bytes);
        bytes[frame.length] = (byte) crc[0];
        bytes[frame.length + 1] = (byte) crc[1];
        return bytes;
    }

    static UsbSerialManager manager() {
        return new UsbSerialManager(RuntimeEnvironment.getApplication(), null);
    }

    public static FakeUsbConnection attachCdcAcmSlave() {
        // Interface 0 is a communications interface with subclass 2 and an interrupt IN endpoint;
        // interface 1 is the data interface with bulk OUT 0x02 and bulk IN 0x81. Only unit 1,
        // function 3 gets an answer, and anything else gets null, meaning silence.
        FakeUsbConnection connection = attach(0x2341, 0x0043,
                usbInterface(0, UsbConstants.USB_CLASS_COMM, 2, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, new UsbEndpoint(0x02, BULK, 64, 0), new UsbEndpoint(0x81, BULK, 64, 0)));
        // unit 1 holds 0x1234 in holding register 0
        connection.device = request -> request[0] == 1 && request[1] == 3 ? withCrc(1, 3, 2, 0x12, 0x34) : null;
        return connection;
    }

    @Test
    public void terminalReadOverCdcAcmGivesTheDevicesValue() {
        FakeUsbConnection connection = attachCdcAcmSlave();
        UsbSerialManager manager = manager();
        assertTrue(manager.openSerialPort(PATH));
        // "400001" becomes holding register 0: the request sent is 01 03 00 00 00 01 plus its CRC.
        String reply = manager.sendRequest("400001", 1, SerialChipType.FTDI, PATH);
        manager.closePorts();

        // The reply lists the request and the response in hex, then the elapsed ms and the value
        // in decimal: 0x1234 = 4660.
        assertTrue(reply, reply.startsWith("01 03 00 00 00 01 84 0a\n01 03 02 12 34 "));
        assertTrue(reply, reply.endsWith("ms 4660"));
        // the line coding went out before the request
        assertTrue(connection.sentRequest(0x20));
    }

    @Test
    public void pollerPointsAreReadOrPausedWhenTheDeviceIsSilent() {
        FakeUsbConnection connection = attachCdcAcmSlave();
        UsbSerialManager manager = manager();
        RegisterDevice point = new RegisterDevice("p", "", 7, 0, 1, 1, 1);
        point.setConnectionType(SerialChipType.FTDI, PATH);
        point.baseAddress = 400001;
        // The attached device is the first and only one in the list, so its index is 0.
        assertEquals(0, manager.findDeviceIndex(SerialChipType.FTDI, PATH));
        // The point is not counted as open until pingDevice, which returns 0 here, has run.
        assertFalse(manager.checkOpen(point));
        assertEquals(0, UsbSerialManager.pingDevice(manager, PATH, true));
        assertTrue(manager.checkOpen(point));

        assertEquals("4660", manager.exchangeFrame(500, point));
        assertFalse(point.paused);
        // With no device function the fake never answers, so the exchange returns "" and marks the
        // point paused.
        connection.device = null;
        assertEquals("", manager.exchangeFrame(300, point));
        assertTrue(point.paused);
        // closePorts drops the open port, so checkOpen is false again.
        manager.closePorts();
        assertFalse(manager.checkOpen(point));
    }

    @Test
    public void mxu1130FirmwareDownloadSendsTheImageFromTheTables() {
        // before the download the UPort has one bulk OUT endpoint
        FakeUsbConnection connection = attach(4362, 0x1130, usbInterface(0, 255, 0, new UsbEndpoint(0x01, BULK, 64, 0)));
        // the device restarts with the firmware, so the port opens on a later try
        assertFalse(manager().openSerialPort(PATH));

        byte[] sent = connection.written.toByteArray();
        byte[] first = new ContentTable2().getContent();
        byte[] second = new EncodedPayload().getContent();
        // 16287 is 3 header bytes plus the 16284-byte payload, and 0x3F9C = 16284 gives the
        // little-endian bytes 0x9C, 0x3F.
        assertEquals(16287, sent.length);
        // header: payload length 16284 little-endian, then the low byte of the payload's sum
        int sum = 0;
        // Summing signed bytes and casting the total to byte keeps the same low byte as an
        // unsigned sum would.
        for (int i = 3; i < sent.length; i++) {
            sum += sent[i];
        }
        assertArrayEquals(new byte[]{(byte) 0x9C, 0x3F, (byte) sum}, Arrays.copyOf(sent, 3));
        // The first table's own first 3 bytes are skipped, since the header takes their place.
        assertArrayEquals(Arrays.copyOfRange(first, 3, first.length), Arrays.copyOfRange(sent, 3, first.length));
        assertArrayEquals(second, Arrays.copyOfRange(sent, first.length, first.length + second.length));
        // Past both tables the payload is padded with 0xFF, which reads as -1 as a signed byte.
        for (int i = first.length + second.length; i < sent.length; i++) {
            assertEquals(-1, sent[i]);
        }
        // A control request 12 was also issued.
        assertTrue(connection.sentRequest(12));
    }

    @Test
    public void modelsWithoutFirmwareRefuseBeforeAnyTransfer() {
        // an 11x0, whose firmware goes to RAM by bulk transfers
        FakeUsbConnection connection = attach(4362, 0x1110, usbInterface(0, 255, 0, new UsbEndpoint(0x01, BULK, 64, 0)));
        // The 0x1110 model is refused without any bulk write.
        assertFalse(manager().openSerialPort(PATH));
        assertEquals(0, connection.written.size());

        // a 12x0, whose firmware is flashed by vendor requests 12 (start), 32 (data) and 13 (stop)
        connection = attach(4362, 0x1250, usbInterface(0, 255, 0, new UsbEndpoint(0x01, BULK, 64, 0),
                new UsbEndpoint(0x81, BULK, 64, 0), new UsbEndpoint(0x82, BULK, 64, 0)));
        assertFalse(manager().openSerialPort(PATH));
        // The 0x1250 model gets a control request 0x81, but neither 12 nor 32, and no bulk data.
        assertTrue(connection.sentRequest(0x81));
        assertFalse(connection.sentRequest(12));
        assertFalse(connection.sentRequest(32));
        assertEquals(0, connection.written.size());
    }
}
