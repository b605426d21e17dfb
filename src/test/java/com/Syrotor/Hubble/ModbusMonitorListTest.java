/*
 * Drives the monitor activity through its toolbar menu, list clicks and dialogs as a user would,
 * and checks the static point lists, preferences, toasts, the device's registers and the CSV log
 * that result. Each test starts from a freshly set-up activity over a cleared static point list.
 * Teardown stops the activity, waits for any poller thread and clears both static lists, because
 * those lists outlive the activity and would carry points into the next test. The polling tests
 * serve registers or coils from a local Modbus device on 127.0.0.1. The poller thread posts its
 * results to the main looper, so every wait pumps that looper.
 */
package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.csvlog.CsvLogWriter;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.terminal.TcpDeviceStandIn;
import app.terminal.UdpDeviceStandIn;

import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The monitor as a new user drives it: the first point from the empty list, Insert, the Station ID
 * dialog, CSV import, UDP points, the poll counts and their resets, coil writes and the CSV data log.
 */
@RunWith(RobolectricTestRunner.class)
public class ModbusMonitorListTest {
    /**
     * Reassigned when a test rebuilds the activity, so that teardown always ends the current
     * instance.
     */
    ActivityController<ModbusMonitor> controller;
    ModbusMonitor monitor;
    ListView list;

    @Before
    public void start() {
        // The list is static and survives earlier tests; clearing it before setup leaves only what
        // the activity's own start loads.
        ModbusMonitor.monitorPoints.clear();
        // setup() runs create, start and resume, so the toolbar menu and the list are ready to
        // take clicks.
        controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        monitor = controller.get();
        list = monitor.findViewById(R.id.lvMonitorPoints);
    }

    @After
    public void stop() throws Exception {
        // onStop stops a poller a failed test left running; its end message clears commStarted
        controller.pause().stop().destroy();
        // commThread is null when a test never connected; otherwise this waits up to 5 s for the
        // poller to end.
        if (controller.get().commThread != null) controller.get().commThread.join(5000);
        // Runs the messages the poller posted on its way out before the lists are cleared beneath
        // them.
        ShadowLooper.idleMainLooper();
        ModbusMonitor.monitorPoints.clear();
        // importedPoints is static as well, and the CSV import fills it.
        ModbusMonitor.importedPoints.clear();
    }

    /**
     * Fires a toolbar item by id as a tap would, then runs posted work so any dialog or list
     * change it causes is in place before the caller checks.
     */
    void menu(int id) {
        ((Toolbar) monitor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    // the empty list's view, then Easy Entry's "Simple"
    RegisterDevice addFirstPoint() {
        // With no points, the list shows its empty view, and a click on it opens Easy Entry.
        list.getEmptyView().performClick();
        ShadowLooper.idleMainLooper();
        // Item 0 is Simple, which adds one point; on an empty list that point is the only one, at
        // index 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return (RegisterDevice) ModbusMonitor.monitorPoints.get(0);
    }

    /**
     * Checks the condition up to 300 times, 100 ms apart (about 30 s), running main-looper work
     * between checks; it returns either way, so callers assert afterwards.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    String shown() {
        // Returns "" while the adapter has drawn no row yet, so wait conditions can call this
        // before the list fills.
        return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(R.id.txtPointValue)).getText().toString();
    }

    void disconnect() throws Exception {
        // itemConnect toggles, so this second tap stops the running poller.
        menu(R.id.itemConnect);
        // Waits up to 5 s; the assert then proves the thread ended and cannot reach into the next
        // test.
        monitor.commThread.join(5000);
        assertFalse(monitor.commThread.isAlive());
        // Runs the poller's final posted messages.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void emptyListAddsTheFirstPointStationIdLeavesTheListMenuAndInsertTakesThePickedRow() {
        RegisterDevice first = addFirstPoint();
        assertEquals(1, ModbusMonitor.monitorPoints.size());

        menu(R.id.slave_id_new);
        AlertDialog station = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Modbus Unit ID", shadowOf(station).getTitle().toString());
        station.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // an id above 247 is refused with the dialog's message; the stored id stays
        String stored = AnalyticsLogger.getPreferences(monitor).getString(monitor.getString(R.string.Pref_StationID), "");
        menu(R.id.slave_id_new);
        station = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(station).getView()).setText("300");
        station.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter ID between 1 - 247", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, AnalyticsLogger.getPreferences(monitor).getString(monitor.getString(R.string.Pref_StationID), ""));

        // A long press on row 0 opens point management for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(monitor.getString(R.string.MonPntMgmt), shadowOf(manage).getTitle().toString());
        // Item 6 is Insert; after OK, the new point goes in before the pressed row, so the first
        // point shifts to index 1.
        shadowOf(manage).clickOnItem(6);
        manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ModbusMonitor.monitorPoints.size());
        // assertSame shows that the same object moved down, not a copy or a replacement.
        assertSame(first, ModbusMonitor.monitorPoints.get(1));
    }

    @Test
    public void confirmedImportJoinsTheListAndIsSaved() throws Exception {
        addFirstPoint();
        // Written into the app's files directory so that a file Uri can reach it.
        File csv = new File(monitor.getFilesDir(), "points.csv");
        // One header and two rows; each row becomes one point, so with the existing point the list
        // grows to 3 and the last row, Level, ends at index 2.
        Files.write(csv.toPath(), ("RegisterName,Address,SlaveID,Scale,Sensitivity,DataType,ByteOrder,Status\n"
                + "Flow,400001,3,1.5,,float32,CDAB_LEBS,4\nLevel,400003,3,1,,uint16,ABCD_BE,0\n").getBytes());
        // A VIEW intent reaches the running monitor as a new intent; the import waits on a confirm
        // dialog, whose OK is clicked next.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, ModbusMonitor.monitorPoints.size());
        assertEquals("Level", ((RegisterDevice) ModbusMonitor.monitorPoints.get(2)).deviceName);

        // the next start reads the saved list
        controller.pause().stop().destroy();
        // Without this clear, the three points would still be in memory, and the count below would
        // not prove they were read back from storage.
        ModbusMonitor.monitorPoints.clear();
        controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        assertEquals(3, ModbusMonitor.monitorPoints.size());
    }

    @Test
    public void aPointMadeWithUseUdpIsPolledOverModbusUdp() throws Exception {
        // Set before the point is added, because the new point takes its transport from this
        // preference when it is made.
        PreferenceManager.getDefaultSharedPreferences(monitor).edit().putBoolean(monitor.getString(R.string.pref_UDP), true).commit();
        SimpleProcessImage image = new SimpleProcessImage();
        // Register 0 holds 4321 and registers 1 to 9 hold 0, which yields the row text asserted at
        // the end.
        for (int i = 0; i < 10; i++) image.addRegister(new SimpleRegister(i == 0 ? 4321 : 0));
        UdpDeviceStandIn udpDevice = new UdpDeviceStandIn(image);

        RegisterDevice point = addFirstPoint();
        point.setHost("127.0.0.1");
        // Aims the point at the local UDP device's port.
        point.port = udpDevice.port();
        menu(R.id.itemConnect);
        waitFor(() -> shown().startsWith("4321"));
        // Read here but asserted only after disconnect and close, so a failing value still leaves
        // no poller or socket running.
        String value = shown();
        disconnect();
        udpDevice.close();
        assertEquals("4321, 0, 0, 0, 0, 0, 0, 0, 0, 0", value);
    }

    @Test
    public void pollCountsShowAndBothResetsClearThemAndTheCsvLogKeepsItsLines() throws Exception {
        // Sets the CSV log period the poller uses, so that a data log file is written while this
        // test polls.
        PreferenceManager.getDefaultSharedPreferences(monitor).edit()
                .putString(monitor.getString(R.string.Pref_CSVFileLogPeriod), "1").commit();
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < 10; i++) image.addRegister(new SimpleRegister(i == 0 ? 1234 : 0));
        TcpDeviceStandIn device = new TcpDeviceStandIn(image, 0);
        RegisterDevice point = addFirstPoint();
        point.setHost("127.0.0.1");
        point.port = device.port();
        menu(R.id.itemConnect);

        // "polls / unanswered"; each pass shows the counts before it polls, so a reset shows 0 / 0
        TextView info = monitor.findViewById(R.id.lblDeviceInfo);
        // At least one poll, with a count from 1 up, and none unanswered.
        waitFor(() -> info.getText().toString().matches("[1-9]\\d* / 0"));
        // Resets the comm counts; the next pass shows 0 / 0 before its own poll raises them.
        menu(R.id.itemResetCommCnts);
        waitFor(() -> info.getText().toString().equals("0 / 0"));
        assertEquals("0 / 0", info.getText().toString());
        // The counts must rise again before the second reset, or the following 0 / 0 would prove
        // nothing about itemResetStat.
        waitFor(() -> info.getText().toString().matches("[1-9]\\d* / 0"));
        menu(R.id.itemResetStat);
        waitFor(() -> info.getText().toString().equals("0 / 0"));
        assertEquals("0 / 0", info.getText().toString());

        // the first log line is written after the first pass, while polling goes on
        File logFile = new File(AnalyticsLogger.getStorageDir(monitor, 3), ModbusMonitor.logFileName);
        // The values follow a comma that ends the leading columns, joined with ", " as in the list
        // row.
        assertTrue(Files.readAllLines(logFile.toPath()).get(0).endsWith(",1234, 0, 0, 0, 0, 0, 0, 0, 0, 0"));
        // Taken before disconnect; once the poller stops, its writer field must be null, which
        // shows the log was closed.
        CsvLogWriter log = monitor.commThread.logFileManager;
        disconnect();
        device.close();
        assertNull(log.writer);
        // Closing the log leaves the first line as it was written.
        assertTrue(Files.readAllLines(logFile.toPath()).get(0).endsWith(",1234, 0, 0, 0, 0, 0, 0, 0, 0, 0"));
    }

    @Test
    public void aCoilPointOpensTheCoilDialogAndItsWriteReachesTheDevice() throws Exception {
        SimpleProcessImage image = new SimpleProcessImage();
        // Two coils, both off, at coil offsets 0 and 1.
        image.addDigitalOut(new SimpleDigitalOut(false));
        image.addDigitalOut(new SimpleDigitalOut(false));
        TcpDeviceStandIn device = new TcpDeviceStandIn(image, 0);
        RegisterDevice point = addFirstPoint();
        point.setHost("127.0.0.1");
        point.port = device.port();
        // coils 000001 and 000002
        point.baseAddress = 1;
        // Reading both coils makes the row show "0 0" once the first poll lands.
        point.length = 2;
        menu(R.id.itemConnect);
        waitFor(() -> shown().equals("0 0"));

        // A click on a coil point opens the Write Coils dialog for that point.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog coils = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(monitor.getString(R.string.WriteCoils), shadowOf(coils).getTitle().toString());
        // Item 2 with OK must set coil offset 1 and leave offset 0 off, as the asserts at the end
        // check.
        shadowOf(coils).clickOnItem(2);
        coils.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The write goes out through the poller thread, so this waits for the device's coil itself
        // to change.
        waitFor(() -> image.getDigitalOut(1).isSet());
        boolean written = image.getDigitalOut(1).isSet();
        disconnect();
        device.close();
        assertTrue(written);
        assertFalse(image.getDigitalOut(0).isSet());
    }
}
