package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.terminal.TcpDeviceStandIn;

import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import replacement.SheetsServer;
import replacement.ThingSpeakServer;

/** Google Sheets and ThingSpeak against their replacements on 127.0.0.1 (stubs/replacement). */
@RunWith(RobolectricTestRunner.class)
public class SheetsThingSpeakTest {
    /**
     * The preference store the monitor reads its server URLs, keys and feature flags from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AnalyticsLogger.getPreferences(app);
    private Thread.UncaughtExceptionHandler before;
    private ActivityController<ModbusMonitor> controller;
    private ModbusMonitor monitor;

    @Before
    public void openMonitor() {
        // SheetsWriter installs its own process-wide handler
        before = Thread.getDefaultUncaughtExceptionHandler();
        // The static point list may hold points from an earlier test.
        ModbusMonitor.monitorPoints.clear();
        controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        monitor = controller.get();
    }

    @After
    public void closeMonitor() {
        controller.pause().stop().destroy();
        ModbusMonitor.monitorPoints.clear();
        // Puts back the handler saved in setup so that SheetsWriter's handler does not carry into
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /**
     * Up to 400 checks, 25 ms apart (about 10 s of real time); each also advances the main
     * looper's clock by 250 ms so delayed posts run. Returns whether the condition held, leaving
     * the assert to the caller.
     */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (done.getAsBoolean()) return true;
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        return false;
    }

    private AlertDialog openAccountDialog() {
        // itemTestPattern opens the account dialog; 200 ms of looper time lets it show before it
        // is fetched.
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemTestPattern));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String latestMessage() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when there is no dialog or no message, so startsWith checks inside until never
        // meet a null.
        return latest == null || shadowOf(latest).getMessage() == null ? "" : shadowOf(latest).getMessage().toString();
    }

    /** Polls one new point (register 0 = 1234) from a Modbus/TCP device until it shows; returns the point. */
    static RegisterDevice pollPoint(ModbusMonitor monitor, TcpDeviceStandIn device) throws Exception {
        ListView list = monitor.findViewById(R.id.lvMonitorPoints);
        // Long press, item 1 with OK, then Easy Entry's item 0 adds one point at index 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(manage).clickOnItem(1);
        manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        RegisterDevice point = (RegisterDevice) ModbusMonitor.monitorPoints.get(0);
        point.setHost("127.0.0.1");
        point.port = device.port();
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        // The point's name field carries its polled value text; String.valueOf turns a name not
        // yet set into "null", so the check fails instead of throwing.
        assertTrue(until(() -> String.valueOf(point.name).startsWith("1234")));
        return point;
    }

    static void stopPolling(ModbusMonitor monitor) throws Exception {
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        monitor.commThread.join(5000);
        // Besides the 5 s join, waits for the poller's finished flag, pumping the looper so its
        // closing messages run.
        assertTrue(until(() -> monitor.commThread.finished));
        ShadowLooper.idleMainLooper();
    }

    static TcpDeviceStandIn device() throws Exception {
        SimpleProcessImage image = new SimpleProcessImage();
        // Register 0 holds 1234 and the other nine hold 0, the values pollPoint waits for.
        for (int i = 0; i < 10; i++) image.addRegister(new SimpleRegister(i == 0 ? 1234 : 0));
        return new TcpDeviceStandIn(image, 0);
    }

    @Test
    public void accountDialogLogsInCreatesWritesAndReadsBackASheet() throws Exception {
        SheetsServer sheets = new SheetsServer(0);
        // Points the app's Sheets client at the local server.
        prefs.edit().putString(app.getString(R.string.pref_SheetsRootUrl), sheets.rootUrl()).commit();
        // With GET_ACCOUNTS granted, login goes on to the account chooser instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AlertDialog dialog = openAccountDialog();

        // log in: the account chooser's answer comes back as the platform gives it
        dialog.findViewById(R.id.rbLogin).performClick();
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        // The chooser starts for a result on a later pass of the looper, so this waits; the array
        // lets the lambda keep what it found.
        assertTrue(until(() -> (chooser[0] = shadowOf(monitor).getNextStartedActivityForResult()) != null));
        assertEquals(1000, chooser[0].requestCode);
        // Sends back an OK result under the chooser's own intent, with the account name and type
        // extras the platform puts in its answer.
        shadowOf(monitor).receiveResult(chooser[0].intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "tester@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // The chosen account has become the Sheets credential's selected account.
        assertEquals("tester@example.com", monitor.sheetsService.credential.getSelectedAccountName());

        // a new sheet (with its first row), then one more row of sample data
        dialog.findViewById(R.id.rbCreateNewSheet).performClick();
        assertTrue(until(() -> latestMessage().startsWith(app.getString(R.string.GoogleSheetsOK))));
        // The server now holds the new sheet, and its id is saved for later writes.
        String id = sheets.spreadsheetIds().get(0);
        assertEquals(id, prefs.getString(app.getString(R.string.pref_GoogleSpreadheetID), ""));
        // Clears the recorded dialogs, so the next wait can only match the write's answer and not
        // the create's.
        ShadowAlertDialog.reset();
        dialog.findViewById(R.id.rbWriteSampleData).performClick();
        assertTrue(until(() -> latestMessage().startsWith(app.getString(R.string.GoogleSheetsOK))));
        List<List<Object>> rows = sheets.rows(id);
        // One row from the create and one from the sample write.
        assertEquals(2, rows.size());

        GridView grid = dialog.findViewById(R.id.gvsheetData);
        dialog.findViewById(R.id.rbReadSampleData).performClick();
        // Three cells: the sheet's name, then one cell for each of the two rows.
        assertTrue(until(() -> grid.getAdapter().getCount() == 3));
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            // getView with no recycled view builds each cell's text from the adapter.
            shown[i] = ((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString();
        }
        assertEquals("Name:Sheet1", shown[0]);
        // Each row cell holds its 1-based row number, a space, then the row's list text.
        assertEquals("1 " + rows.get(0), shown[1]);
        assertEquals("2 " + rows.get(1), shown[2]);

        // logged out, the read is refused: the grid shows the read's error text
        dialog.findViewById(R.id.rbLogout).performClick();
        // 1.5 s of looper time so the logout completes before the read is tried.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        dialog.findViewById(R.id.rbReadSampleData).performClick();
        // A single error cell replaces the rows, while the server keeps both of its rows.
        assertTrue(until(() -> ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString().startsWith("Failed")));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(2, sheets.rows(id).size());
        sheets.stop();
    }

    @Test
    public void thingSpeakButtonWritesASampleAndPollingSendsTheValues() throws Exception {
        ThingSpeakServer thingSpeak = new ThingSpeakServer(0);
        // Points ThingSpeak updates at the local server and saves the write key the dialog uses.
        prefs.edit().putString(app.getString(R.string.pref_ThingSpeakUrl), thingSpeak.url())
                .putString(app.getString(R.string.pref_ThingSpeakWriteKey), "WRITEKEY1").commit();
        AlertDialog dialog = openAccountDialog();

        // the dialog's ThingSpeak button asks, then writes one sample (0..100) with the saved key
        dialog.findViewById(R.id.btnThingSpeak).performClick();
        // Lets the confirm dialog appear; its OK starts the write.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sample_data_written_check_your_channel), ShadowToast.getTextOfLatestToast());
        // The write runs off the main thread, so this waits for the server to record one entry
        // under the key.
        assertTrue(until(() -> thingSpeak.entries("WRITEKEY1").size() == 1));
        // Parsed as an int, so a field that is missing or not a number fails here.
        int sample = Integer.parseInt(thingSpeak.entries("WRITEKEY1").get(0).get("field1"));
        assertTrue(sample >= 0 && sample <= 100);

        // with no key the update goes out keyless and ThingSpeak refuses it (answer 0): no entry
        prefs.edit().putString(app.getString(R.string.pref_ThingSpeakWriteKey), "").commit();
        dialog.findViewById(R.id.btnThingSpeak).performClick();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // updates() counts every request, refused ones too, so 2 proves the keyless update reached
        // the server.
        assertTrue(until(() -> thingSpeak.updates() == 2));
        assertEquals(1, thingSpeak.entries("WRITEKEY1").size());
        assertEquals(0, thingSpeak.entries("").size());

        // while polling, with the purchase flag set, each update carries the polled value as field1
        TcpDeviceStandIn device = device();
        // pref_UseThingSpeak turns forwarding on, and the feature flag is set directly in the same
        // place a purchase sets it.
        prefs.edit().putString(app.getString(R.string.pref_ThingSpeakWriteKey), "WRITEKEY1")
                .putBoolean(app.getString(R.string.pref_UseThingSpeak), true)
                .putBoolean(app.getString(R.string.featureThinkSpeakGroup), true).commit();
        RegisterDevice point = pollPoint(monitor, device);
        // The value text pollPoint waited for; because updates repeat while polling, any entry
        // carrying it is enough.
        String value = point.name;
        assertTrue(until(() -> thingSpeak.entries("WRITEKEY1").stream().anyMatch(entry -> value.equals(entry.get("field1")))));
        stopPolling(monitor);
        // Updates go out on threads named ThingSpeak; each is joined so that none is still sending
        // when the server stops.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ThingSpeak")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        // Closed only after the sending threads have ended.
        device.close();
        thingSpeak.stop();
    }
}
