package com.Syrotor.ui.register;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Vector;

/** The point menu's Edit opens the register editor; a text row and a list row are edited in their dialogs and saved. */
@RunWith(RobolectricTestRunner.class)
public class RegeditFragmentTest {

    // taps a child row of the editor's list as the user does and answers the dialog it opens
    static androidx.appcompat.app.AlertDialog tapRow(RegeditFragment editor, int group, int child) {
        ExpandableListView list = editor.expandableListView;
        list.expandGroup(group);
        ShadowLooper.idleMainLooper();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.setSelection(flat);
        ShadowLooper.idleMainLooper();
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        ShadowLooper.idleMainLooper();
        Fragment dialog = editor.getParentFragmentManager().findFragmentByTag("yesNoAlert");
        return (androidx.appcompat.app.AlertDialog) ((DialogFragment) dialog).getDialog();
    }

    @Test
    public void editorChangesAPointAndSavesIt() {
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        ListView points = monitor.findViewById(R.id.lvMonitorPoints);
        // the point menu (a long press on row 0): Add, OK, then Easy Entry's Simple, and again with
        // Advanced, which adds a second point and opens it in the editor
        for (int entry = 0; entry < 2; entry++) {
            points.getOnItemLongClickListener().onItemLongClick(points, null, 0, 0);
            ShadowLooper.idleMainLooper();
            AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(manage).clickOnItem(1);
            manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
            ShadowLooper.idleMainLooper();
        }
        RegisterDevice point = (RegisterDevice) ModbusMonitor.monitorPoints.get(1);
        Fragment host = monitor.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        RegeditFragment editor = (RegeditFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals(1, editor.deviceIdx);

        // TCP/IP device, IP address: type a host and press OK
        androidx.appcompat.app.AlertDialog dialog = tapRow(editor, 1, 0);
        ((EditText) dialog.findViewById(R.id.txtEditItem)).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("127.0.0.1", point.host);
        // the rows show the edited point
        View shown = editor.expandableAdapter.getChildView(1, 0, false, null, editor.expandableListView);
        assertEquals("IP address   127.0.0.1", ((TextView) shown.findViewById(R.id.txtChildItem)).getText().toString());

        // Modbus configuration, data type: pick FLOAT32 in the spinner, OK
        dialog = tapRow(editor, 4, 4);
        ((Spinner) dialog.findViewById(R.id.spItems)).setSelection(5);
        ShadowLooper.idleMainLooper();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, point.getMappedDataType());

        // serial settings: 7 data bits and even parity (7E1) both stay when the rows are drawn again
        for (int[] row : new int[][]{{2, 2}, {3, 2}}) {
            dialog = tapRow(editor, 2, row[0]);
            ((Spinner) dialog.findViewById(R.id.spItems)).setSelection(row[1]);
            ShadowLooper.idleMainLooper();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        editor.expandableAdapter.getChildView(2, 3, false, null, editor.expandableListView);
        assertEquals(7, point.getDataBits());
        assertEquals(2, point.getParity());

        // the device turns with a dialog open: the activity is made again, the dialog with it
        tapRow(editor, 1, 0);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        monitor = controller.get();

        // leaving the editor saves the points
        monitor.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        Vector saved = new Vector();
        AnalyticsLogger.loadMonitorPoints(monitor, saved);
        controller.pause().stop().destroy();
        ModbusMonitor.monitorPoints.clear();
        assertEquals(2, saved.size());
        assertEquals("127.0.0.1", ((RegisterDevice) saved.get(1)).host);
        assertEquals(5, ((RegisterDevice) saved.get(1)).getMappedDataType());
    }
}
