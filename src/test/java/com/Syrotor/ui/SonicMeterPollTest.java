/*
 * A Robolectric test that attaches a CDC USB serial device through ShadowFakeUsbManager. Its
 * device callback answers Modbus read-holding-register requests for unit 1 from an int array, with
 * the float 12340 and an info string placed as the driver reads them. Each reply goes into
 * connection.replies in 64-byte pieces, and the callback itself returns null. The test waits for
 * the Connect page to show the test pattern and info, then stops the comm thread and waits for the
 * device manager to be dropped. Finally it asserts the text and the USB path shown.
 */
package com.Syrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.widget.TextView;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.sonicDriver.ui.SonicDriverMainActivity;

import app.flowmeter.DeviceCommThread;
import app.terminal.FakeUsbConnection;
import app.terminal.ShadowFakeUsbManager;
import app.terminal.UsbSerialManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The Sonic driver polls the flow meter on USB serial (its Connect page starts on USB) and the
 * Connect page shows the test pattern and the device info it read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFakeUsbManager.class)
public class SonicMeterPollTest {

    @Test
    public void connectPageShowsWhatTheMeterHolds() throws Exception {
        // the meter, unit 1: float 12340 at 400001 (word-swapped, as the driver reads it) and
        // its info text at 400301
        int[] registers = new int[333];
        // 12340f has the bits 0x4640D000, so registers[0] gets 0xD000 and registers[1] gets
        // 0x4640.
        int pattern = Float.floatToIntBits(12340f);
        registers[0] = pattern & 0xFFFF;
        registers[1] = pattern >>> 16;
        // 26 + 26 + 8 + 6 = 66 characters fill the 33 registers below, two to a register, the
        // first in the high byte.
        String info = String.format("%-26s%-26s%-8s%s", "Sonic flow meter", "SD-1", "10000042", "123456");
        for (int i = 0; i < 33; i++) {
            registers[300 + i] = info.charAt(2 * i) << 8 | info.charAt(2 * i + 1);
        }
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        FakeUsbConnection connection = UsbSerialManagerTest.attach(0x2341, 0x0043,
                UsbSerialManagerTest.usbInterface(0, UsbConstants.USB_CLASS_COMM, 2, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)),
                UsbSerialManagerTest.usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, new UsbEndpoint(0x02, bulk, 64, 0), new UsbEndpoint(0x81, bulk, 64, 0)));
        connection.device = request -> {
            // Only function 3 to unit 1 is answered; any other request queues no reply.
            if (request[0] != 1 || request[1] != 3) return null;
            // Start and count are big-endian in bytes 2 to 5; & 0xFF undoes the sign extension of
            // Java bytes.
            int start = (request[2] & 0xFF) << 8 | request[3] & 0xFF;
            int count = (request[4] & 0xFF) << 8 | request[5] & 0xFF;
            // Unit, function and byte count, then two bytes per register: a count of 33 gives 3 +
            // 66 = 69 entries before the CRC.
            int[] frame = new int[3 + 2 * count];
            frame[0] = 1;
            frame[1] = 3;
            frame[2] = 2 * count;
            // Registers past the array's end stay zero instead of throwing.
            for (int i = 0; i < count && start + i < registers.length; i++) {
                // Values fit in 16 bits, so >> 8 alone gives the high byte.
                frame[3 + 2 * i] = registers[start + i] >> 8;
                frame[4 + 2 * i] = registers[start + i] & 0xFF;
            }
            // the reply comes in 64-byte USB packets
            byte[] reply = UsbSerialManagerTest.withCrc(frame);
            // A reply longer than 64 bytes, such as the one for 33 registers, is split across
            // packets, so the driver must join the pieces.
            for (int at = 0; at < reply.length; at += 64) {
                connection.replies.add(Arrays.copyOfRange(reply, at, Math.min(reply.length, at + 64)));
            }
            // Null because the answer already went into connection.replies.
            return null;
        };

        ActivityController<SonicDriverMainActivity> controller = Robolectric.buildActivity(SonicDriverMainActivity.class).setup();
        SonicDriverMainActivity activity = controller.get();
        TextView testPattern = activity.findViewById(R.id.Testpattern12340);
        TextView deviceInfo = activity.findViewById(R.id.DeviceInfo);
        // Up to 300 rounds of 100 ms, about 30 s, leaving once both texts are shown.
        for (int i = 0; i < 300 && !(testPattern.getText().toString().equals("12340.0") && deviceInfo.getText().toString().startsWith("Sonic")); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The USB path is read before pause, while the page still shows the open port.
        String usbPort = ((TextView) activity.findViewById(R.id.USBPortSonic)).getText().toString();
        controller.pause();
        SonicDriverMainActivity.commThread.join(5000);
        assertFalse(SonicDriverMainActivity.commThread.isAlive());
        // the pause closes the USB port on a thread of its own, then drops the manager
        for (int i = 0; i < 50 && DeviceCommThread.deviceManager != null; i++) Thread.sleep(100);
        // A manager still set after the wait means the close did not finish.
        assertNull(DeviceCommThread.deviceManager);
        controller.stop().destroy();
        activity.viewModel.integrator.join(5000);
        // The text asserts follow the teardown so the threads stop even when a value is wrong.
        assertEquals("12340.0", testPattern.getText().toString());
        assertEquals("Sonic flow meter\nModel SD-1\nS/N 10000042\nv1.23.4.56", deviceInfo.getText().toString());
        assertEquals(UsbSerialManagerTest.PATH, usbPort);
    }
}
