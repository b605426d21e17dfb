package com.Syrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.horizon.ui.MainHorizonActivity;

import app.modbus2.RegisterDevice;

import horizonmodel.HorizonViewModel;

import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import app.terminal.TcpDeviceStandIn;

/** The Horizon screen polls its controller over Modbus/TCP (settings: TCP on, 127.0.0.1) and shows the cabinet temperature. */
@RunWith(RobolectricTestRunner.class)
public class HorizonPollTest {

    /** Opens the screen with TCP on for 127.0.0.1, its devices on port, until the poll worker has started. */
    static ActivityController<MainHorizonActivity> startOn(int port) {
        // commit() writes synchronously, so both settings are in place when setup creates the
        // activity below.
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.switch_tcp), true)
                .putString(app.getString(R.string.Pref_IPAddress), "127.0.0.1").commit();
        ActivityController<MainHorizonActivity> controller = Robolectric.buildActivity(MainHorizonActivity.class).setup();
        // The devices list is raw, so each element is cast; the port is set after setup but before
        // the 3 s idle, so the worker's first poll already uses it.
        for (Object device : new ViewModelProvider(controller.get()).get(HorizonViewModel.class).devices) {
            ((RegisterDevice) device).port = port;
        }
        // the poll worker starts 3 s after the screen resumes
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return controller;
    }

    @Test
    public void homeRowShowsTheCabinetTemperatureOfTheController() throws Exception {
        // the controller: 26 alarm inputs (100020 door ajar set), 17 input registers,
        // 23 holding registers (400002 cabinet 23.5 °C, 400003 set point 5.0 °C)
        SimpleProcessImage image = new SimpleProcessImage();
        // Only input 19 is true; counting from 100001 that is 100001 + 19 = 100020, the door-ajar
        // alarm.
        for (int i = 0; i < 26; i++) image.addDigitalIn(new SimpleDigitalIn(i == 19));
        for (int i = 0; i < 17; i++) image.addInputRegister(new SimpleInputRegister(0));
        // Index 1 holds 235 and index 2 holds 50, which are 400002 and 400003 counting from
        // 400001; shown as 23.50 and 5.00, each value is a tenth of its raw register.
        for (int i = 0; i < 23; i++) image.addRegister(new SimpleRegister(i == 1 ? 235 : i == 2 ? 50 : 0));
        TcpDeviceStandIn server;
        try {
            // the port the Horizon devices use
            server = new TcpDeviceStandIn(image, 502);
        } catch (IOException noRightOrInUse) {
            // Port 0 lets the system pick a free port; startOn gets the real one from
            // server.port(), so the test runs whether or not 502 can be bound.
            server = new TcpDeviceStandIn(image, 0);
        }

        ActivityController<MainHorizonActivity> controller = startOn(server.port());
        MainHorizonActivity activity = controller.get();
        String shown = "";
        // Up to 100 rounds of 100 ms real sleep plus 100 ms of looper time, about 10 s, leaving
        // early on a match; a miss shows in the final assertEquals.
        for (int i = 0; i < 100 && !shown.equals("23.50°c"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            TextView actual = activity.findViewById(R.id.ActualValueHorizon);
            // The view can be null until the home page is inflated; the empty string keeps the
            // loop going.
            shown = actual == null ? "" : actual.getText().toString();
        }
        // The set point and door icon are read before pause, while the worker is still polling.
        String setPoint = ((TextView) activity.findViewById(R.id.txtSetPointActualHorizon)).getText().toString();
        int doorIcon = activity.findViewById(R.id.HorizonDoorAjarIcon).getVisibility();
        controller.pause();
        // The worker is stopped and joined before server.close, so its socket is gone before the
        // server side is checked.
        activity.worker.join(5000);
        assertFalse(activity.worker.isAlive());
        controller.stop().destroy();
        server.close();
        // the controller's link ends only when the stopped worker has closed its socket
        assertFalse(server.thread.isAlive());
        // The value asserts come last so the worker, activity and server are all shut down even
        // when a shown value is wrong.
        assertEquals("23.50°c", shown);
        assertEquals("5.00", setPoint);
        assertEquals(View.VISIBLE, doorIcon);
    }

    @Test
    public void aControllerThatHangsUpIsShownAsNotAnsweringOnTheHomeScreen() throws Exception {
        // Backlog 1 on the loopback address; port 0 picks a free port.
        ServerSocket controllerPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Each accepted connection is closed at once, so no request gets a reply; closing
        // controllerPort makes accept throw, which ends the loop.
        Thread hangUp = new Thread(() -> {
            try {
                while (true) controllerPort.accept().close();
            } catch (IOException closed) {
            }
        });
        hangUp.start();
        ActivityController<MainHorizonActivity> controller = startOn(controllerPort.getLocalPort());
        MainHorizonActivity activity = controller.get();
        // One NO RESPONSE line each for the alarm status, input register and holding register
        // reads.
        String expected = "AlarmStatus: NO RESPONSE\nInputRegisters: NO RESPONSE\nHoldingRegisters: NO RESPONSE";
        TextView status = activity.findViewById(R.id.text_home);
        for (int i = 0; i < 100 && !status.getText().toString().equals(expected); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        String shown = status.getText().toString();
        controller.pause();
        activity.worker.join(5000);
        controller.stop().destroy();
        // Closing the server socket is what ends hangUp, so the join comes after it.
        controllerPort.close();
        hangUp.join(5000);
        assertEquals(expected, shown);
    }
}
