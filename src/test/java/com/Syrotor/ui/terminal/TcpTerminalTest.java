/*
 * Runs a full Modbus TCP round trip: a TcpDeviceStandIn serves a process image of two registers on
 * a local port, the device list's IP dialog points the app at it, and the TCP/IP row opens
 * TerminalFragment, which connects, sends a read and prints the request, the reply and the values.
 * Socket work happens off the main thread, so the test alternates real sleeps with idling the main
 * looper until the expected text appears. current is also used by DeviceListTest to find the
 * fragment the nav host shows.
 */
package com.Syrotor.ui.terminal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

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

import java.util.concurrent.TimeUnit;
import app.terminal.TcpDeviceStandIn;

/** The monitor's device list opens the TCP/IP terminal on 127.0.0.1, which reads two registers. */
@RunWith(RobolectricTestRunner.class)
public class TcpTerminalTest {

    @Test
    public void terminalSendsARequestToTheServerSetInTheIpDialog() throws Exception {
        // Registers 0 and 1 hold 1234 and 56; the reply checked at the end carries them as 04 d2
        // and 00 38.
        SimpleProcessImage image = new SimpleProcessImage();
        image.addRegister(new SimpleRegister(1234));
        image.addRegister(new SimpleRegister(56));
        // The device is built with port 0, and device.port() is what the dialog and the expected
        // text use.
        TcpDeviceStandIn device = new TcpDeviceStandIn(image, 0);

        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        // Navigating straight to nav_devices skips the toolbar menu; the 200 ms idle lets the
        // fragment be created.
        Navigation.findNavController(monitor, R.id.nav_host_fragment).navigate(R.id.nav_devices);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        DevicesFragment devices = (DevicesFragment) current(monitor);

        // the "IP Address" dialog, filled with the TCP/IP row's address, takes the device stand-in's address
        devices.onOptionsItemSelected(new RoboMenuItem(R.id.server_ip_address));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.server_ip_edit)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.server_port)).setText(String.valueOf(device.port()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ListView list = devices.getListView();
        // Position 1 is the TCP/IP row, after the header at 0.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        TerminalFragment terminal = (TerminalFragment) current(monitor);
        TextView received = terminal.getView().findViewById(R.id.receive_text);
        // Waits up to 100 × 50 ms = 5 s for the connect message, idling the looper on each pass so
        // text posted from the network side reaches receive_text.
        for (int i = 0; i < 100 && !received.getText().toString().contains("Server available"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ((EditText) terminal.getView().findViewById(R.id.send_text)).setText("400001 2");
        terminal.getView().findViewById(R.id.send_btn).performClick();
        // Waits, with the same 5 s limit, for the timing line that ends with the values.
        for (int i = 0; i < 100 && !received.getText().toString().contains("ms "); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String shown = received.getText().toString();

        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // The server is closed only after the app has let go of its connection.
        device.close();
        // leaving the terminal closed its link
        assertNull(terminal.tcpConnection.socket);
        // The second header byte differs between runs, so any two hex digits match; the length
        // field is 06 for the request's station, function and four address bytes, and 07 for the
        // reply's station, function, byte count 4 and two registers.
        assertTrue(shown, shown.matches("TCPIP 127\\.0\\.0\\.1 " + device.port() + " 1\nConnecting\\.\\.\\.1\nServer available\nconnected\n"
                + "00 [0-9a-f]{2} 00 00 00 06 01 03 00 00 00 02\n"
                + "00 [0-9a-f]{2} 00 00 00 07 01 03 04 04 d2 00 38\n\\d+ms 1234, 56\n\n"));
    }

    /**
     * Finds the fragment the nav host shows as the primary navigation fragment of its child
     * fragment manager.
     */
    static Fragment current(ModbusMonitor monitor) {
        return monitor.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
