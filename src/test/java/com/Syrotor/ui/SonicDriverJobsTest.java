/*
 * Robolectric tests that run SonicDriverMainActivity against either a Modbus/TCP server on a
 * loopback port or a USB serial connection installed through ShadowFakeUsbManager. They act on the
 * views and wait for what reached the device. The helpers build a holding-register image with a
 * test float and an info string, and read and write floats as two registers with the low word
 * first. waitFor polls a condition while running the main looper. The controller and meter fields
 * are shared with stopPolling, which calls controller without a null check, so every test must set
 * it.
 */
package com.Syrotor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.sonicDriver.ui.SonicDriverMainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.flowmeter.DeviceCommThread;
import app.flowmeter.FlowMeterViewModel;
import app.flowmeter.RegisterId;
import app.flowmeter.UnitType;
import app.modbus2.SerialChipType;
import app.terminal.FakeUsbConnection;
import app.terminal.ShadowFakeUsbManager;
import app.terminal.TcpDeviceStandIn;
import app.terminal.UsbSerialManagerTest;

import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * The Sonic driver as a user drives it: over TCP/IP to a Modbus/TCP meter on 127.0.0.1 (the stored
 * IP setting) and back to USB, serial settings on the USB port, edits on the pipe settings page
 * and Start on the measure page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFakeUsbManager.class)
public class SonicDriverJobsTest {
    private ActivityController<SonicDriverMainActivity> controller;
    /**
     * Stays null in the USB-only test; stopPolling closes it only when set.
     */
    private TcpDeviceStandIn meter;

    // the meter: float 12340 at 400001 and its info text at 400301; floats word-swapped, as the
    // driver reads them
    private static SimpleProcessImage meterImage(int size) {
        SimpleProcessImage image = new SimpleProcessImage();
        // Every register starts at zero, and size must reach past the highest offset the driver
        // reads or a test sets; 333 covers the info block ending at offset 332.
        for (int i = 0; i < size; i++) image.addRegister(new SimpleRegister(0));
        putFloat(image, 0, 12340f);
        // Widths 26 + 26 + 8 plus the 6 digits make 66 characters, exactly the 33 registers below
        // at two characters each.
        String info = String.format("%-26s%-26s%-8s%s", "Sonic flow meter", "SD-1", "10000042", "123456");
        // The first character of each pair goes in the high byte, so "So" becomes 'S' << 8 | 'o'.
        for (int i = 0; i < 33; i++) image.getRegister(300 + i).setValue(info.charAt(2 * i) << 8 | info.charAt(2 * i + 1));
        return image;
    }

    private static void putFloat(SimpleProcessImage image, int ref, float value) {
        // Low 16 bits go to ref and high bits to ref + 1; for 12340f the bits 0x4640D000 put
        // 0xD000 at ref and 0x4640 at ref + 1, and >>> keeps sign bits from filling the high word.
        image.getRegister(ref).setValue(Float.floatToIntBits(value) & 0xFFFF);
        image.getRegister(ref + 1).setValue(Float.floatToIntBits(value) >>> 16);
    }

    private static float floatAt(SimpleProcessImage image, int ref) {
        // Inverse of putFloat; a pair still at zero reads as 0.0f, which the tests take to mean
        // not yet written.
        return Float.intBitsToFloat(image.getRegister(ref + 1).getValue() << 16 | image.getRegister(ref).getValue());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 s; a timeout returns quietly and the caller's
        // asserts report the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Each round lets main-thread work posted by the background threads reach the views.
            ShadowLooper.idleMainLooper();
        }
    }

    // the stored IP setting names this machine; the user types the meter's port and turns TCP/IP on
    private SonicDriverMainActivity startOnTcp(SimpleProcessImage image) throws Exception {
        meter = new TcpDeviceStandIn(image, 0);
        Context app = RuntimeEnvironment.getApplication();
        // Committed before setup so the activity finds the IP when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.Pref_IPAddress), "127.0.0.1").commit();
        controller = Robolectric.buildActivity(SonicDriverMainActivity.class).setup();
        SonicDriverMainActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.TCPPortSonic)).setText(String.valueOf(meter.port()));
        // performClick goes through the switch's click handling as a tap would, which setChecked
        // alone would not.
        activity.findViewById(R.id.swTCPCommToggle).performClick();
        return activity;
    }

    private void openPage(int id) {
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view_sonic)).setSelectedItemId(id);
        // Runs the navigation that the selection posted.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopPolling() throws Exception {
        controller.pause();
        SonicDriverMainActivity.commThread.join(5000);
        assertFalse(SonicDriverMainActivity.commThread.isAlive());
        // the pause closes the USB port on a thread of its own, then drops the manager
        for (int i = 0; i < 50 && DeviceCommThread.deviceManager != null; i++) Thread.sleep(100);
        if (meter != null) meter.close();
        controller.stop().destroy();
        // The integrator belongs to the view model and is joined once the activity is destroyed.
        controller.get().viewModel.integrator.join(5000);
    }

    @Test
    public void tcpIpShowsTheMetersInfoAndUsbSerialGoesBack() throws Exception {
        SonicDriverMainActivity activity = startOnTcp(meterImage(333));
        TextView testPattern = activity.findViewById(R.id.Testpattern12340);
        TextView deviceInfo = activity.findViewById(R.id.DeviceInfo);
        // Both conditions are waited for, because the test pattern and the info block come from
        // separate reads.
        waitFor(() -> testPattern.getText().toString().equals("12340.0") && deviceInfo.getText().toString().startsWith("Sonic"));
        assertEquals("12340.0", testPattern.getText().toString());
        assertEquals("Sonic flow meter\nModel SD-1\nS/N 10000042\nv1.23.4.56", deviceInfo.getText().toString());
        TextView header = activity.findViewById(R.id.tvConnect);
        // The header names the stored IP and the port the server was given.
        assertEquals("TCP/IP 127.0.0.1:" + meter.port(), header.getText().toString());

        activity.findViewById(R.id.swSerialCommToggle).performClick();
        // Turning serial on turns the TCP/IP switch off, so the two are exclusive.
        assertFalse(((CompoundButton) activity.findViewById(R.id.swTCPCommToggle)).isChecked());
        // dirty clears once the poller has applied the change, so the connection type is read only
        // after that.
        waitFor(() -> !activity.viewModel.settings.dirty);
        assertEquals(SerialChipType.FTDI, activity.viewModel.connections.get(0).getConnectionType());
        assertEquals("USB serial", header.getText().toString());
    }

    @Test
    public void serialSettingsReachTheLineCoding() throws Exception {
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        // A comm-class interface with interrupt IN endpoint 0x83 and a data-class interface with
        // bulk OUT 0x02 and bulk IN 0x81, the shape of a CDC serial device.
        FakeUsbConnection connection = UsbSerialManagerTest.attach(0x2341, 0x0043,
                UsbSerialManagerTest.usbInterface(0, UsbConstants.USB_CLASS_COMM, 2, new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)),
                UsbSerialManagerTest.usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, new UsbEndpoint(0x02, bulk, 64, 0), new UsbEndpoint(0x81, bulk, 64, 0)));
        // the meter answers every request with exception 2
        connection.device = request -> UsbSerialManagerTest.withCrc(1, request[1] | 0x80, 2);
        controller = Robolectric.buildActivity(SonicDriverMainActivity.class).setup();
        SonicDriverMainActivity activity = controller.get();
        // the poller's first pass takes the default settings; the user's choices come after it
        waitFor(() -> !activity.viewModel.settings.dirty);
        ((AutoCompleteTextView) activity.findViewById(R.id.baudrate_sonic)).setText("9600", false);
        ((AutoCompleteTextView) activity.findViewById(R.id.databits_sonic)).setText("7", false);
        ((AutoCompleteTextView) activity.findViewById(R.id.parity_sonic)).setText("Odd", false);
        ((AutoCompleteTextView) activity.findViewById(R.id.stopbit_sonic)).setText("2", false);

        // SET_LINE_CODING: 9600 little-endian, 2 stop bits, odd parity, 7 data bits
        byte[] expected = {(byte) 0x80, 0x25, 0, 0, 2, 1, 7};
        // A one-element array lets the lambda store a result; the last 0x20 request seen wins,
        // which is the one sent after the edits.
        byte[][] lineCoding = new byte[1][];
        waitFor(() -> {
            // The two parallel lists are read under the connection's monitor so their indexes stay
            // in step while the comm thread may be adding to them.
            synchronized (connection) {
                for (int i = 0; i < connection.controlRequests.size(); i++) {
                    // Byte 1 of a USB setup packet is bRequest, and 0x20 is the CDC
                    // SET_LINE_CODING request; controlData at the same index holds its data stage.
                    if (connection.controlRequests.get(i)[1] == 0x20) lineCoding[0] = connection.controlData.get(i);
                }
            }
            // Arrays.equals accepts null, which lineCoding[0] holds until a line coding request is
            // seen.
            return java.util.Arrays.equals(expected, lineCoding[0]);
        });
        assertArrayEquals(expected, lineCoding[0]);
    }

    @Test
    public void twoEditsInOneWindowAreWrittenAndFahrenheitInCelsius() throws Exception {
        SimpleProcessImage image = meterImage(333);
        SonicDriverMainActivity activity = startOnTcp(image);
        openPage(R.id.nav_sonic_pipe_settings);
        activity.findViewById(R.id.unitsSwitch).performClick();
        // The wait is on the fluid temperature parameter's unit system, a sign that the switch to
        // imperial has been applied before any value is typed.
        waitFor(() -> FlowMeterViewModel.findParameter(RegisterId.FluidTemperaturedegC).unitSystem == UnitType.IMPERIAL);
        EditText wall = activity.findViewById(R.id.wallThicknessInput);
        EditText temperature = activity.findViewById(R.id.fluidTemperatureInput);
        // both committed before the next poll: 0.5 in wall (400019), then 212 °F fluid (400023),
        // within the channel's 32-302 °F
        wall.requestFocus();
        // Moving focus to the temperature field is what commits the wall value; the later move to
        // passes commits the temperature.
        wall.setText("0.5");
        temperature.requestFocus();
        temperature.setText("212");
        // No error means 212 passes the range check for the channel.
        assertNull(temperature.getError());
        activity.findViewById(R.id.passesInput).requestFocus();

        // Offsets 18 and 22 are 400019 and 400023; the wait covers both, since each must be
        // written on its own.
        waitFor(() -> floatAt(image, 18) != 0 && floatAt(image, 22) != 0);
        // 0.5 in × 0.0254 = 0.0127 m, so the meter receives metres.
        assertEquals(0.0127, floatAt(image, 18), 1e-6);
        // (212 − 32) × 5 / 9 = 100 °C.
        assertEquals(100.0, floatAt(image, 22), 1e-4);
    }

    @Test
    public void startHoldsWhilePollsComeIn() throws Exception {
        SimpleProcessImage image = meterImage(651);
        // 3.0 at offset 4, the rate the totalizer integrates in the comment below.
        putFloat(image, 4, 3f);
        // the meter shows a written IntervalOnOff (400014) as its interval state, the float at
        // 400111 (the low word of 0 and 1 is 0)
        image.setRegister(111, new SimpleRegister(0) {
            @Override
            public int getValue() {
                return Float.floatToIntBits(image.getRegister(13).getValue()) >>> 16;
            }

            @Override
            public byte[] toBytes() {
                // toBytes is built from getValue as two big-endian bytes, so the reply bytes
                // follow the computed value too.
                return new byte[]{(byte) (getValue() >> 8), (byte) getValue()};
            }
        });
        SonicDriverMainActivity activity = startOnTcp(image);
        openPage(R.id.nav_sonic_measure);
        CompoundButton start = activity.findViewById(R.id.tbTotalizerStartStop);
        start.performClick();
        TextView total = activity.findViewById(R.id.TotalizerFlowRateVolumetricm3s2);

        // 3 m³/s integrated every 2 s, shown / 30: 0.10 a step
        waitFor(() -> !start.isChecked() || floatAt(image, 110) == 1f && Double.parseDouble(total.getText().toString()) >= 0.2);
        assertTrue(start.isChecked());
        assertEquals(1f, floatAt(image, 110), 0f);
        // The shown text is the failure message, so a low total is visible in the report.
        assertTrue(total.getText().toString(), Double.parseDouble(total.getText().toString()) >= 0.2);
    }
}
