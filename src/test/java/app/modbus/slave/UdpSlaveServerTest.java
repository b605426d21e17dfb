/*
 * Runs the Modbus/UDP server against real jamod UDP master requests on loopback. The first case
 * builds the server's image from two points, starts a UdpListener by hand, reads and writes
 * through it, then runs syncMapEntry for each paused point to copy the image back. The second
 * checks which point wins where addresses overlap. The third starts the server through
 * ModbusMonitor's settings and reads sensor and clock values from it. monitorPoints, serverComm
 * and SensorMonitor.instance are static, so each case clears or resets them.
 */
package app.modbus.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import app.modbus2.RegisterDevice;

import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusUDPTransaction;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.net.UDPMasterConnection;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.net.DatagramSocket;
import java.net.InetAddress;

import app.modbus2.AnalyticsLogger;
import sensors.SensorMonitor;
import udp.UdpListener;

/**
 * The Modbus/UDP server serves the monitor points: its image is built from them, a UdpListener on
 * loopback answers jamod's UDP master, and a client's write shows on a point whose device is silent;
 * a phone sensor picked for a point is served by the server the monitor starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpSlaveServerTest {

    @Test
    public void monitorPointsAreReadAndWrittenByAModbusUdpClient() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // monitorPoints is static and shared by every case, so it is emptied before points are
        // added.
        ModbusMonitor.monitorPoints.clear();
        // Two holding registers at 400001-400002 hold 1234 and 5678; the second point adds three
        // input registers at 300001 holding 11, 12 and 13.
        RegisterDevice point = new RegisterDevice("p", "127.0.0.1", 2, 502, 1, 2, 0);
        point.baseAddress = 400001;
        point.setValue(0, 2, 1234);
        point.setValue(1, 2, 5678);
        RegisterDevice inputs = new RegisterDevice("i", "127.0.0.1", 2, 502, 1, 3, 0);
        inputs.baseAddress = 300001;
        for (int i = 0; i < 3; i++) inputs.setValue(i, 3, 11 + i);
        ModbusMonitor.monitorPoints.add(point);
        ModbusMonitor.monitorPoints.add(inputs);
        // the constructor builds the image from the points and publishes it to the listener
        UdpSlaveServer server = new UdpSlaveServer(new Handler(Looper.getMainLooper()), ModbusMonitor.monitorPoints);

        // the listener as startServer starts it, but on loopback and a free port
        int port;
        // Binding port 0 lets the system pick a free port, and the probe socket is closed again so
        // the listener can bind that port.
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            port = probe.getLocalPort();
        }
        UdpListener listener = new UdpListener(server.uiHandler, loopback, port);
        server.udpListener = listener;
        listener.thread = new Thread(listener);
        listener.thread.start();
        listener.listening = true;
        // Waits up to about 2 s (100 tries of 20 ms) for run to bind its socket on the listener
        // thread.
        for (int i = 0; i < 100 && listener.socket == null; i++) Thread.sleep(20);

        UDPMasterConnection link = new UDPMasterConnection(loopback);
        link.setPort(port);
        link.connect();
        link.setTimeout(2000);
        ModbusUDPTransaction transaction = new ModbusUDPTransaction(link);
        // jamod addresses are zero-based, so holding register 0 is 400001, the first point's first
        // register.
        transaction.setRequest(new ReadMultipleRegistersRequest(0, 2));
        transaction.execute();
        ReadMultipleRegistersResponse read = (ReadMultipleRegistersResponse) transaction.getResponse();
        assertEquals(1234, read.getRegisterValue(0));
        assertEquals(5678, read.getRegisterValue(1));
        transaction.setRequest(new ReadInputRegistersRequest(0, 3));
        transaction.execute();
        // Input register 2 is 300003, the third input value, 13.
        assertEquals(13, ((ReadInputRegistersResponse) transaction.getResponse()).getRegisterValue(2));

        // the points' devices stop answering: the server's pass shows the image on them, with the
        // client's write
        point.setPaused(true);
        inputs.setPaused(true);
        // Writes 77 to holding register 1, which is 400002.
        transaction.setRequest(new WriteSingleRegisterRequest(1, new SimpleRegister(77)));
        transaction.execute();
        // Each argument is a point's index in monitorPoints; calling the pass directly makes its
        // effect visible at once.
        server.syncMapEntry(0);
        server.syncMapEntry(1);
        // The paused point takes the image's values, including the client's 77, while the input
        // point keeps 11, 12 and 13.
        assertEquals("1234 77", point.getValueString());
        assertEquals("11 12 13", inputs.getValueString());

        // Only registers 0 and 1 exist, so register 2 is answered with Modbus exception 2, Illegal
        // Data Address, which jamod raises as ModbusSlaveException.
        transaction.setRequest(new ReadMultipleRegistersRequest(2, 1));
        try {
            transaction.execute();
            fail("a register beyond the points was served");
        } catch (ModbusSlaveException e) {
            assertEquals(2, e.getType());
        } finally {
            link.close();
            server.stopServer();
            ModbusMonitor.monitorPoints.clear();
        }
        // stopServer is expected to have closed the listener's socket, which ends run's loop and
        // therefore its thread.
        assertFalse(listener.thread.isAlive());
    }

    @Test
    public void overlappingPointsAreServedAtTheirOwnAddresses() {
        // coils 000001-000004 off and 000003-000006 on; registers 400001-400002 (1, 2) and
        // 400002-400003 (3, 4): where two points share an address, the later one is served there
        ModbusMonitor.monitorPoints.clear();
        // Each coil point spans four coils, the first from 000001 and the second from 000003, so
        // coils 3 and 4 belong to both.
        RegisterDevice off = new RegisterDevice("a", "127.0.0.1", 2, 502, 1, 4, 0);
        off.baseAddress = 1;
        RegisterDevice on = new RegisterDevice("b", "127.0.0.1", 2, 502, 1, 4, 0);
        on.baseAddress = 3;
        RegisterDevice low = new RegisterDevice("c", "127.0.0.1", 2, 502, 1, 2, 0);
        low.baseAddress = 400001;
        RegisterDevice high = new RegisterDevice("d", "127.0.0.1", 2, 502, 1, 2, 0);
        high.baseAddress = 400002;
        for (int i = 0; i < 4; i++) on.setCoilResized(i, 4, true);
        for (int i = 0; i < 2; i++) {
            low.setValue(i, 2, 1 + i);
            high.setValue(i, 2, 3 + i);
        }
        java.util.Collections.addAll(ModbusMonitor.monitorPoints, off, on, low, high);
        UdpSlaveServer server = new UdpSlaveServer(new Handler(Looper.getMainLooper()), ModbusMonitor.monitorPoints);
        // The constructor has already built the image, so emptying the list does not change what
        // is served.
        ModbusMonitor.monitorPoints.clear();
        String coils = "";
        for (Object coil : server.memoryBanks[0].coils) coils += ((registers.CoilValue) coil).isSet() ? 1 : 0;
        String values = "";
        for (Object register : server.memoryBanks[0].holdingRegisters) values += ((registers.InputRegister) register).getValue() + " ";
        // Coils 1-2 come only from the first point, which is off, and coils 3-6 from the later, on
        // point. Register 400002 shows 3 from the later point, not 2.
        assertEquals("001111", coils);
        assertEquals("1 3 4 ", values);
    }

    /** The server's own address is this machine's loopback, so the test's client stays on 127.0.0.1. */
    @Implements(UdpSlaveServer.class)
    public static class ShadowLoopbackServer {
        @Implementation
        protected static String getLocalAddress() {
            return "127.0.0.1";
        }
    }

    @Test
    @Config(shadows = ShadowLoopbackServer.class)
    public void aPhoneSensorPickedForAPointIsServedToAModbusUdpClient() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(gyroscope);
        // the register editor's Sensors rows: 0 none, 1 accelerometer, 2 gyroscope; the point
        // holds the gyroscope's row
        ModbusMonitor.monitorPoints.clear();
        RegisterDevice point = new RegisterDevice("g", "127.0.0.1", 2, 502, 1, 3, 0);
        point.baseAddress = 400001;
        point.slotE = "2";
        ModbusMonitor.monitorPoints.add(point);
        // a phone reading: row 3 is the time, served as seconds in two registers
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        RegisterDevice time = new RegisterDevice("t", "127.0.0.1", 2, 502, 1, 2, 0);
        time.baseAddress = 400004;
        time.slotE = "3";
        ModbusMonitor.monitorPoints.add(time);
        // the server is switched on in the settings, on a free port: the monitor starts it
        AnalyticsLogger.getPreferences(app).edit().putBoolean(app.getString(R.string.Pref_ServerOn), true)
                .putString(app.getString(R.string.Pref_ServerPort), "0").commit();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        UdpSlaveServer server = ModbusMonitor.serverComm;
        // Waits up to 5 s (250 tries of 20 ms) for the monitor's server to create its listener and
        // for the listener to bind.
        for (int i = 0; i < 250 && (server.udpListener == null || server.udpListener.socket == null); i++) Thread.sleep(20);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{3, 7, 12}).build());

        UDPMasterConnection link = new UDPMasterConnection(InetAddress.getLoopbackAddress());
        link.setPort(server.udpListener.socket.getLocalPort());
        link.connect();
        link.setTimeout(2000);
        ModbusUDPTransaction transaction = new ModbusUDPTransaction(link);
        // Reads five registers from 0: registers 0-2 are the gyroscope point's three values and
        // registers 3-4 are the time point's two registers.
        transaction.setRequest(new ReadMultipleRegistersRequest(0, 5));
        String served = "";
        long seconds = 0;
        try {
            // the server's passes copy the sensor's values into the point's registers
            for (int i = 0; i < 100 && !(served.equals("3 7 12") && seconds > 0); i++) {
                transaction.execute();
                ReadMultipleRegistersResponse read = (ReadMultipleRegistersResponse) transaction.getResponse();
                served = read.getRegisterValue(0) + " " + read.getRegisterValue(1) + " " + read.getRegisterValue(2);
                // The cast to long happens before the shift, and the first register holds the high
                // word. For example, 1_700_000_000 arrives as 25939 and 61696, and 25939 << 16 |
                // 61696 gives it back.
                seconds = (long) read.getRegisterValue(3) << 16 | read.getRegisterValue(4);
                Thread.sleep(20);
            }
        } finally {
            link.close();
            server.stopServer();
            // Waits up to 5 s for the server thread to end before the activity and the static
            // state are torn down.
            server.join(5000);
            controller.pause().stop().destroy();
            // The monitor's static state and the sensor singleton are reset so that later cases
            // start without this case's server or sensor monitor.
            ModbusMonitor.serverComm = null;
            ModbusMonitor.serverEnabled = false;
            ModbusMonitor.serverRunning = false;
            SensorMonitor.instance = null;
            ModbusMonitor.monitorPoints.clear();
        }
        assertEquals("3 7 12", served);
        assertEquals(1_700_000_000L, seconds, 60);
    }
}
