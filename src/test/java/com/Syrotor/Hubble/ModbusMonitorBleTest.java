/*
 * Drives the ModbusMonitor activity over a Robolectric BLE link. Setup grants location permission,
 * enables the adapter, feeds one scan result, binds a new monitor point to that address and
 * presses scan twice. The module then takes the gatt the monitor opened, puts itself in as its
 * callback and forwards connection and discovery events, so polling starts. Each frame the monitor
 * writes to the UART characteristic is parsed by jamod, answered from a 20-register image and
 * notified back within the same call. Tests read the list view, panel dialogs and status label
 * while the comm thread runs, and teardown stops that thread with Connect.
 */
package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;
import ble.BleCharacteristicUuids;
import ble.BleDescriptorUuids;
import ble.BleUuids;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.ModbusUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The monitor over BLE: an "HMSoft" module found by the scan is connected through Robolectric's
 * gatt, and the monitor's point on that link is polled and written through it.
 */
@RunWith(RobolectricTestRunner.class)
public class ModbusMonitorBleTest {
    /**
     * Serves as the remote device's address, the address reported on connection, and the point's
     * connection target.
     */
    static final String ADDRESS = "00:11:22:33:44:77";

    /**
     * The module with a Modbus RTU device behind it: each frame written to its UART characteristic
     * is answered by jamod's slave side from the image, and the reply notified on the same
     * characteristic.
     */
    static final class BleModuleStandIn extends BluetoothGattCallback {
        /**
         * The characteristic can be written and can notify; the constructor adds its client-config
         * descriptor so the monitor can enable notifications.
         */
        final BluetoothGattService service = new BluetoothGattService(BleUuids.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic uart = new BluetoothGattCharacteristic(BleCharacteristicUuids.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        /**
         * Hex of every frame written, in order; the copy-on-write list lets the test iterate it
         * while frames are still being added.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        /**
         * The monitor's own callback, taken from the gatt in accept(); each event this class
         * receives is passed on to it.
         */
        BluetoothGattCallback phone;
        /**
         * Set by the test thread and read inside the write callback, hence volatile.
         */
        volatile boolean writesFail;

        BleModuleStandIn(SimpleProcessImage image) {
            // jamod's coupler is process-wide, so createResponse answers from this image.
            ModbusCoupler.getReference().setProcessImage(image);
            uart.addDescriptor(new BluetoothGattDescriptor(BleDescriptorUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(uart);
        }

        /** Accepts the phone's gatt: its services can be discovered and its writes reach the module. */
        void accept(BluetoothGatt gatt) {
            // Swapping callbacks places the module between the gatt and the monitor;
            // notifyConnection then reports the link as connected through that chain.
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            phone = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(uart);
            shadow.notifyConnection(ADDRESS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                byte[] frame = characteristic.getValue();
                frames.add(AnalyticsLogger.toHexString(frame));
                // With writesFail set, every frame except a holding-register read (function 3)
                // fails, so polling still gets answers.
                if (writesFail && frame[1] != 3) throw new IllegalStateException("GATT write failed");
                // frame[1] is the RTU function code; headless parsing reads unit id, function and
                // data from offset 0 and leaves the trailing CRC unread.
                ModbusRequest request = ModbusRequest.createModbusRequest(frame[1]);
                request.setHeadless();
                request.readFrom(new DataInputStream(new ByteArrayInputStream(frame)));
                BytesOutputStream out = new BytesOutputStream(260);
                request.createResponse().writeTo(out);
                // createResponse keeps the request's headless mode, so appending the CRC turns the
                // response into an RTU reply.
                int[] crc = ModbusUtil.calculateCRC(out.getBuffer(), 0, out.size());
                out.writeByte(crc[0]);
                out.writeByte(crc[1]);
                uart.setValue(out.toByteArray());
                // The reply reaches the monitor's callback as a notification before this write
                // callback returns.
                phone.onCharacteristicChanged(gatt, uart);
            } catch (Exception e) {
                // Callback methods cannot throw checked exceptions, so failures are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    ActivityController<ModbusMonitor> controller;
    ModbusMonitor monitor;
    BleModuleStandIn module;
    @Rule
    public TestName test = new TestName();

    /** Adds a point on the BLE link, scans, connects the module found and lets polling start. */
    @Before
    public void connectTheModule() {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < 20; i++) {
            // Register 0 holds 1234, and every other register and every coil starts at 0; twenty
            // of each cover coil 6 and registers 1 and 17, which the tests write.
            image.addRegister(new SimpleRegister(i == 0 ? 1234 : 0));
            image.addDigitalOut(new SimpleDigitalOut(false));
        }
        module = new BleModuleStandIn(image);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("HMSoft");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The scanner reports the named LE device with an RSSI of -50.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));

        // monitorPoints is static, so points left by an earlier test are removed before the
        // activity starts.
        ModbusMonitor.monitorPoints.clear();
        controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        monitor = controller.get();
        monitor.addNewPoint();
        ((RegisterDevice) ModbusMonitor.monitorPoints.get(0)).setConnectionType(SerialChipType.BLUETOOTH_BLE, ADDRESS);
        // the first press finds the adapter, the second scans
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.scanning_start));
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.scanning_start));
        // The never-linking test skips accept(), so no connection is ever reported for its gatt.
        if (test.getMethodName().startsWith("aModuleThatNeverLinks")) return;
        // The first gatt the monitor opened to this device.
        module.accept(shadowOf(device).getBluetoothGatts().get(0));
        // the monitor's UI loop starts polling once the link is up
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(monitor.commThread.isAlive());
    }

    @After
    public void stopPolling() throws Exception {
        // Pressing Connect while polling stops the comm thread, which must end within 5 s.
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        monitor.commThread.join(5000);
        assertFalse(monitor.commThread.isAlive());
        // Runs any work the stopping thread posted before the activity is torn down.
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        ModbusMonitor.monitorPoints.clear();
    }

    @Test
    public void pointOnTheBleLinkShowsTheModulesReply() throws Exception {
        // Checks up to 100 times at 100 ms intervals, idling the main looper so list updates land,
        // until the first row shows 1234.
        ListView list = monitor.findViewById(R.id.lvMonitorPoints);
        String shown = "";
        for (int i = 0; i < 100 && !shown.startsWith("1234"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            if (list.getChildCount() > 0) {
                shown = ((TextView) list.getChildAt(0).findViewById(R.id.txtPointValue)).getText().toString();
            }
        }
        // Ten registers starting at 0 are polled, so the row joins ten values.
        assertEquals("1234, 0, 0, 0, 0, 0, 0, 0, 0, 0", shown);
        // unit 1, read holding registers 0 to 9
        assertEquals("01 03 00 00 00 0a c5 cd", module.frames.get(0));
    }

    @Test
    public void panelSwitchAndValuesReachTheModuleAsWriteFrames() throws Exception {
        // the panel's dialogs open only while polling runs
        for (int i = 0; i < 100 && !monitor.canDeleteAll(); i++) {
            Thread.sleep(50);
        }
        monitor.findViewById(R.id.swLEDFlash).performClick();
        // a unit id out of 1 - 247, or none, is refused and never written
        enter(R.id.txtSlaveID, "300");
        assertEquals("Enter ID between 1 - 247", ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next assertion see a new toast rather than this one.
        ShadowToast.reset();
        enter(R.id.txtSlaveID, "");
        assertEquals("Enter ID between 1 - 247", ShadowToast.getTextOfLatestToast());
        // 12 and, later, 250 are accepted; 3 falls below the 5 - 9999 range and is refused.
        enter(R.id.txtAPODays, "12");
        enter(R.id.txtThreashold, "3");
        assertEquals("Enter Value between 5-9999", ShadowToast.getTextOfLatestToast());
        enter(R.id.txtThreashold, "250");

        List<String> writes = new ArrayList<>();
        // The list is rebuilt on every pass and keeps only non-read frames, until three writes
        // have arrived or about 5 s have passed.
        for (int i = 0; i < 100 && writes.size() < 3; i++) {
            Thread.sleep(50);
            writes.clear();
            for (String frame : module.frames) {
                if (!frame.startsWith("01 03")) writes.add(frame);
            }
        }
        // coil 6 (LED flash) on, holding register 1 (APO days) 12, holding register 17 (threshold) 250
        assertEquals("[01 05 00 06 ff 00 6c 3b, 01 06 00 01 00 0c d8 0f, 01 06 00 11 00 fa 59 8c]", writes.toString());
    }

    @Test
    public void aWriteTheModuleFailsIsCountedAsUnanswered() throws Exception {
        for (int i = 0; i < 100 && !monitor.canDeleteAll(); i++) {
            Thread.sleep(50);
        }
        // From here on, the LED switch write fails inside the module.
        module.writesFail = true;
        monitor.findViewById(R.id.swLEDFlash).performClick();
        // "polls / unanswered": the failed write is the one poll without an answer
        TextView info = monitor.findViewById(R.id.lblDeviceInfo);
        // Waits up to about 5 s for the unanswered count after the slash to reach 1.
        for (int i = 0; i < 100 && !info.getText().toString().endsWith(" / 1"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(module.frames.contains("01 05 00 06 ff 00 6c 3b"));
        assertTrue(info.getText().toString(), info.getText().toString().endsWith(" / 1"));
    }

    @Test
    public void aModuleThatNeverLinksIsReportedAfterItsTenSecondConnectWindow() throws Exception {
        // the module found by the scan never takes the link; Connect polls the point all the same
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Although the point's address never linked, Connect still starts polling it.
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        RegisterDevice point = (RegisterDevice) ModbusMonitor.monitorPoints.get(0);
        List<String> shown = new ArrayList<>();
        // The window is measured in wall-clock time, with a 15 s cap.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 15000 && !shown.contains("NO RESPONSE")) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
            // The point's name carries its status text; an entry is appended only when it differs
            // from the last one, so each state appears once, in order.
            if (point.name != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(point.name))) shown.add(point.name);
        }
        assertEquals("[CONNECTING, NO RESPONSE]", shown.toString());
        // NO RESPONSE appears only after at least 10 s.
        assertTrue(System.currentTimeMillis() - start >= 10000);
    }

    /** Clicks a panel value and enters text in its dialog. */
    void enter(int id, String text) {
        // The dialog's view is the EditText; confirming with the positive button and then idling
        // the looper applies the value.
        monitor.findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
