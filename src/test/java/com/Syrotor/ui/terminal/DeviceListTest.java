/*
 * Drives the monitor activity under Robolectric to reach the device list and check three things:
 * the Devices menu item shows DevicesFragment, rejected dialog input leaves the fragment's server
 * settings unchanged while the BLE scan still starts, and opening a USB terminal leaves the RTS
 * and DTR toggles unchecked. Each test empties the static ModbusMonitor.monitorPoints, builds the
 * activity through setup, reads what it needs, then pauses, stops and destroys it. The static
 * helpers openDeviceList and answer are package-visible, and the fragment lookup comes from
 * TcpTerminalTest.current.
 */
package com.Syrotor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.terminal.ShadowFakeUsbManager;
import app.terminal.UsbSerialManagerTest;

/** The monitor's Devices menu item opens the device list; its dialogs, BLE scan and USB terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFakeUsbManager.class)
public class DeviceListTest {

    // the monitor's toolbar menu item "Devices"
    static Fragment openDeviceList(ModbusMonitor monitor) {
        ((Toolbar) monitor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemDevices, 0);
        // Idling 200 ms of main-looper time lets the work queued by the menu action run before the
        // shown fragment is looked up.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Returns whatever the nav host now shows; callers cast it to the type they expect.
        return TcpTerminalTest.current(monitor);
    }

    // opens a dialog of the list's menu, types the texts into the fields and presses OK
    static void answer(DevicesFragment devices, int menuItem, int[] fields, String... texts) {
        // The item goes straight to the fragment's onOptionsItemSelected, so no toolbar is
        // involved; the dialog that call shows is then fetched as the latest AlertDialog.
        devices.onOptionsItemSelected(new RoboMenuItem(menuItem));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // fields[i] receives texts[i], so texts needs at least as many entries as fields or the
        // loop throws ArrayIndexOutOfBoundsException; extra texts are ignored.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted, such as a toast, before the caller checks the results.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void devicesMenuItemOpensTheDeviceList() {
        // monitorPoints is static and outlives each test, so it is emptied before the activity is
        // built.
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        assertTrue(openDeviceList(controller.get()) instanceof DevicesFragment);
        controller.pause().stop().destroy();
    }

    @Test
    public void badDialogValuesKeepTheSettingsAndTheBleScanStarts() {
        Application app = RuntimeEnvironment.getApplication();
        // The feature flag, the enabled adapter and the granted location and Bluetooth scan and
        // connect permissions are all in place before the activity is built, so the fragment finds
        // them when it starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        DevicesFragment devices = (DevicesFragment) openDeviceList(monitor);

        // the list asks to scan for BLE devices; OK refreshes it and starts the scan
        DialogFragment ask = (DialogFragment) devices.getParentFragmentManager().findFragmentByTag("12B342");
        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The scan counts as started when the fragment's own scanCallback is registered with the
        // shadow LE scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(devices.scanCallback));

        // Station ID 300 is out of range: the station id stays 1
        answer(devices, R.id.slaveID, new int[]{R.id.server_slave_id}, "300");
        // IP dialog with no address and no port: the address, port and station id stay, and the
        // user is told
        answer(devices, R.id.server_ip_address, new int[]{R.id.server_ip_edit, R.id.server_port}, "", "");
        // serverIp is captured before teardown; serverPort and slaveId are read afterwards as
        // plain fields of the same fragment object.
        String ip = devices.serverIp;
        controller.pause().stop().destroy();

        // The latest toast is the one from the IP dialog, the last dialog answered.
        assertEquals("Invalid port or station ID: settings not changed", ShadowToast.getTextOfLatestToast());
        assertEquals("192.168.2.217", ip);
        assertEquals(502, devices.serverPort);
        assertEquals(1, devices.slaveId);
    }

    @Test
    public void usbTerminalTogglesShowTheControlLinesState() {
        // Puts a CDC ACM device into the ShadowFakeUsbManager installed by @Config, so the list
        // has a USB row to click.
        UsbSerialManagerTest.attachCdcAcmSlave();
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        DevicesFragment devices = (DevicesFragment) openDeviceList(monitor);
        // the USB device's row follows the header and the TCP/IP row
        shadowOf(devices.getListView()).performItemClick(2);
        ShadowLooper.idleMainLooper();
        TerminalFragment terminal = (TerminalFragment) TcpTerminalTest.current(monitor);
        // usbSession is static; it and both toggle states are read before the activity is torn
        // down.
        boolean connected = TerminalFragment.usbSession.connected;
        boolean rtsOn = ((ToggleButton) terminal.getView().findViewById(R.id.controlLineRts)).isChecked();
        boolean dtrOn = ((ToggleButton) terminal.getView().findViewById(R.id.controlLineDtr)).isChecked();
        controller.pause().stop().destroy();
        // Runs main-looper tasks posted during teardown.
        ShadowLooper.idleMainLooper();

        assertTrue(connected);
        // both lines are off after connecting, so their toggles are not checked
        assertFalse(rtsOn);
        assertFalse(dtrOn);
    }
}
