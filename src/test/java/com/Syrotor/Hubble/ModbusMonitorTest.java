/*
 * Two end-to-end checks: the launcher's console button starts the monitor, and a point added
 * through the long-press management dialog is polled from a local Modbus/TCP device until its
 * register values show in the list's first row. The polling test builds its own activity and pumps
 * the main looper while it waits. It stops the poller, tears down the activity, closes the device
 * and clears the static list before it asserts, so a wrong value still leaves no thread or socket
 * behind.
 */
package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.modbus2.RegisterDevice;

import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import app.terminal.TcpDeviceStandIn;


/** The launcher opens the monitor; the monitor polls a new point from a Modbus/TCP device on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ModbusMonitorTest {

    @Test
    public void launcherConsoleButtonOpensTheMonitor() {
        ActivityMMFree launcher = Robolectric.buildActivity(ActivityMMFree.class).setup().get();
        // Robolectric records started activities instead of launching them, so the next started
        // intent shows which screen the button asked for.
        launcher.findViewById(R.id.mm_console_btn).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ModbusMonitor.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newPointIsPolledFromTheMenuAndShownInTheList() throws Exception {
        // the device: ten holding registers served by jamod's slave side, one link at a time
        SimpleProcessImage image = new SimpleProcessImage();
        // Register 0 holds 1234 and registers 1 to 9 hold 0, so the row reads "1234, 0, 0, 0, 0,
        // 0, 0, 0, 0, 0".
        for (int i = 0; i < 10; i++) image.addRegister(new SimpleRegister(i == 0 ? 1234 : 0));
        TcpDeviceStandIn device = new TcpDeviceStandIn(image, 0);

        // The point list is static and may still hold points from an earlier test.
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        ListView list = monitor.findViewById(R.id.lvMonitorPoints);
        // a long press on the list opens "Monitor point management": Add, OK, then Easy Entry's Simple
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(manage).clickOnItem(1);
        manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Simple adds exactly one point, at index 0, which is then aimed at the local device's
        // port.
        assertEquals(1, ModbusMonitor.monitorPoints.size());
        RegisterDevice point = (RegisterDevice) ModbusMonitor.monitorPoints.get(0);
        point.setHost("127.0.0.1");
        point.port = device.port();

        // Calls the handler directly with a RoboMenuItem rather than going through the toolbar;
        // itemConnect starts the poller thread.
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        String shown = "";
        // Up to 100 tries, 100 ms apart (about 10 s), each running posted UI work so the adapter
        // can draw the row.
        for (int i = 0; i < 100 && !shown.startsWith("1234"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            // Until the adapter has drawn a row there is no child view to read.
            if (list.getChildCount() > 0) {
                shown = ((TextView) list.getChildAt(0).findViewById(R.id.txtPointValue)).getText().toString();
            }
        }
        // The same item again stops polling; the join and the assert then check that the thread
        // has ended.
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        monitor.commThread.join(5000);
        assertFalse(monitor.commThread.isAlive());
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        device.close();
        ModbusMonitor.monitorPoints.clear();
        // Asserted last so that the cleanup above runs even when the value is wrong.
        assertEquals("1234, 0, 0, 0, 0, 0, 0, 0, 0, 0", shown);
    }
}
