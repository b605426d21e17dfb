/*
 * Runs ModbusMonitor under Robolectric for two jobs. The first is the toolbar's settings item,
 * whose SettingsActivity result comes before a poller start that reloads the station id. The
 * second is a CSV file delivered by an ACTION_VIEW intent, which is parsed into importedPoints and
 * shown in a confirmation or error dialog. Each test builds its own activity and destroys it at
 * the end.
 */
package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;

import androidx.appcompat.widget.Toolbar;

import app.modbus2.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** The monitor's Settings screen and its CSV import of monitor points. */
@RunWith(RobolectricTestRunner.class)
public class ModbusMonitorJobsTest {

    @Test
    public void settingsItemOpensThePreferencesAndTheStationIdIsTakenOnConnect() throws Exception {
        // monitorPoints is static; clearing it keeps points from other tests out.
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        ShadowLooper.idleMainLooper();
        ((Toolbar) monitor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itempref, 0);
        ShadowActivity.IntentForResult started = shadowOf(monitor).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Settings is started for a result with request code 4.
        assertEquals(4, started.requestCode);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        EditTextPreference station = (EditTextPreference) settings.findPreference(monitor.getString(R.string.Pref_StationID));
        // setText stores 7 in the preferences that the monitor reads back.
        station.setText("7");
        settings.finish();
        // Hands the result back as onActivityResult would.
        shadowOf(monitor).receiveResult(started.intent, Activity.RESULT_OK, null);

        // the monitor reads its preferences again when the poller starts
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        assertEquals(7, ModbusMonitor.stationId);
        // A second Connect stops the poller the first one started, and its thread must end within
        // 5 s.
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        monitor.commThread.join(5000);
        assertFalse(monitor.commThread.isAlive());
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
    }

    @Test
    public void csvFileSentToTheMonitorIsImportedOrItsErrorLineShown() throws Exception {
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        File csv = new File(monitor.getFilesDir(), "points.csv");
        // The file's first line sets the address, the second names the columns, and each line
        // after that is one point.
        String header = "//IPADDRESS=127.0.0.1\nRegisterName,Address,SlaveID,Scale,Sensitivity,DataType,ByteOrder,Status\n";
        Files.write(csv.toPath(), (header + "Flow,400001,3,1.5,,float32,CDAB_LEBS,4\n"
                + "Level,400003,3,1,,uint16,ABCD_BE,0\n").getBytes());
        // Delivering the file URI as a new intent parses the file and asks before importing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import 2 point(s) from the file (points.csv)?", shadowOf(dialog).getMessage().toString());
        // Both lines are parsed before the user confirms.
        assertEquals(2, monitor.importedPoints.size());

        // slave id 300 does not fit a Modbus unit id: the whole file is rejected at its line and
        // column, also when good lines follow
        Files.write(csv.toPath(), (header + "Flow,400001,3,1.5,,float32,CDAB_LEBS,4\n"
                + "Level,400003,300,1,,uint16,ABCD_BE,0\n" + "Flow,400001,3,1.5,,float32,CDAB_LEBS,4\n").getBytes());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv)));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import error at line number 4, Column 8", shadowOf(dialog).getMessage().toString());
        // Nothing is kept from a rejected file, not even the good first data line.
        assertEquals(0, monitor.importedPoints.size());
        controller.pause().stop().destroy();
    }
}
