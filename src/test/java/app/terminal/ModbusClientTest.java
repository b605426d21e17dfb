/*
 * Runs jamod's TCP slave on a free loopback port before each case, serving a small process image,
 * and polls it through ModbusClient with RegisterDevice points. The cases read all four areas,
 * decode signed and CDAB float values, and write a register and two coils. They also read over UDP
 * and check what callers get from an exception reply, a closed port and a listener that never
 * answers. The slave is stopped after each case, and the coupler it reads from is jamod's
 * process-wide one.
 */
package app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SelectionState;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Modbus device stand-in on 127.0.0.1 (jamod's slave) polled through RegisterDevice and
 * ModbusClient.
 */
@RunWith(RobolectricTestRunner.class)
public class ModbusClientTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    SimpleProcessImage image;
    ModbusTCPListener tcpSlave;
    int port;

    @Before
    public void startSlave() throws Exception {
        image = new SimpleProcessImage();
        image.addRegister(new SimpleRegister(100));
        // 0xFFFE read as a signed 16-bit value is -2, as the holding read expects.
        image.addRegister(new SimpleRegister(0xFFFE));
        image.addRegister(new SimpleRegister(7));
        // 1.5f and -2.25f with the registers swapped (CDAB)
        image.addInputRegister(new SimpleInputRegister(0x0000));
        // 1.5f is 0x3FC00000 and -2.25f is 0xC0100000. Each low word is stored first, so the byte
        // order set on the point must swap the registers back.
        image.addInputRegister(new SimpleInputRegister(0x3FC0));
        image.addInputRegister(new SimpleInputRegister(0x0000));
        image.addInputRegister(new SimpleInputRegister(0xC010));
        image.addDigitalOut(new SimpleDigitalOut(true));
        image.addDigitalOut(new SimpleDigitalOut(false));
        image.addDigitalOut(new SimpleDigitalOut(true));
        image.addDigitalIn(new SimpleDigitalIn(false));
        image.addDigitalIn(new SimpleDigitalIn(true));
        ModbusCoupler.getReference().setProcessImage(image);
        ModbusCoupler.getReference().setMaster(false);
        // Unit 1 is the unit that the points and the terminal's request frames use.
        ModbusCoupler.getReference().setUnitID(1);
        port = freePort();
        tcpSlave = new ModbusTCPListener(2, LOOPBACK);
        tcpSlave.setPort(port);
        tcpSlave.start();
        // Tries to connect up to 100 times, 20 ms apart, and returns at the first success, so
        // cases start once the listener accepts; after about 2 s it returns anyway.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket(LOOPBACK, port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(20);
            }
        }
    }

    @After
    public void stopSlave() {
        tcpSlave.stop();
    }

    static int freePort() throws Exception {
        // Port 0 picks a free port, but the socket closes on return, so the port is only likely to
        // be free when the slave binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK)) {
            return socket.getLocalPort();
        }
    }

    // connection state 2 is Modbus/TCP, 3 Modbus/UDP
    RegisterDevice point(int address, int count, int state, int port) {
        RegisterDevice device = new RegisterDevice("p", "127.0.0.1", state, port, 1, count, 0);
        device.baseAddress = address;
        return device;
    }

    @Test
    public void readsAndWritesTheFourAreas() {
        ModbusClient client = new ModbusClient(null);
        RegisterDevice holding = point(400001, 3, 2, port);
        assertEquals("127.0.0.1", holding.host);
        assertTrue(ModbusClient.isReachable(holding));
        assertFalse(client.isConnected(holding));
        // sendRequest opens the connection that later exchanges reuse, as isConnected shows before
        // and after the call.
        assertTrue(client.sendRequest(2000, holding));
        assertTrue(client.isConnected(holding));
        assertEquals("100, -2, 7", client.exchange(holding));
        assertEquals(-2, holding.getValue(1), 0);
        assertTrue(holding.isOnline());

        RegisterDevice input = point(300001, 4, 2, port);
        // Type 5 and byte order 3 read each pair of registers as a CDAB float, so four registers
        // give two values.
        input.setDataType(5);
        input.setByteOrder(3);
        assertEquals("1.5, -2.25", client.exchange(input));
        assertEquals(-2.25, input.getValue(1), 0);

        // Address 1 is coil 000001 and 100001 is the first discrete input; they are served from
        // the digital outs and digital ins.
        RegisterDevice coils = point(1, 3, 2, port);
        assertEquals("1 0 1", client.exchange(coils));
        assertTrue(coils.getCoil(2));
        assertEquals("0 1", client.exchange(point(100001, 2, 2, port)));

        // The write is queued on the point; the next exchange sends it instead of reading, answers
        // OK and clears pendingWrite.
        holding.writeRegister(400002, 77);
        assertEquals("OK", client.exchange(holding));
        assertNull(holding.pendingWrite);
        assertEquals(77, image.getRegister(1).getValue());

        coils.pendingWrite = new SelectionState(1);
        coils.pendingWrite.position = AnalyticsLogger.getFunctionCode(-1, 1, 2);
        // Coil 0 goes from on to off and coil 1 from off to on, so both image values must change.
        coils.pendingWrite.setBooleans(new boolean[]{false, true});
        assertEquals("OK", client.exchange(coils));
        assertFalse(image.getDigitalOut(0).isSet());
        assertTrue(image.getDigitalOut(1).isSet());
        client.deactivate2();
    }

    @Test
    public void readsOverUdpWhenThePointSaysSo() throws Exception {
        // Serves the same image over UDP; connection state 3 sends the point's requests there.
        UdpDeviceStandIn slave = new UdpDeviceStandIn(image);
        ModbusClient client = new ModbusClient(null);
        RegisterDevice holding = point(400001, 2, 3, slave.port());
        assertTrue(client.sendRequest(2000, holding));
        assertEquals("100, -2", client.exchange(holding));
        slave.close();
    }

    @Test
    public void exceptionsAndSilenceGiveTheCallersErrors() throws Exception {
        ModbusClient client = new ModbusClient(null);
        // Register 400050 lies past the three served registers, so the slave answers with
        // exception 2. exchange returns empty text and keeps the code in retryCount, and the point
        // stays online because the device did answer.
        RegisterDevice beyond = point(400050, 1, 2, port);
        assertTrue(client.sendRequest(2000, beyond));
        assertEquals("", client.exchange(beyond));
        assertEquals(2, beyond.retryCount);
        assertTrue(beyond.isOnline());
        assertEquals("Modbus exception 2: Illegal Data Address", AnalyticsLogger.getErrorText(null, beyond.retryCount));

        ModbusClient terminal = new ModbusClient("127.0.0.1", port, null);
        String reply = terminal.query("400001 2", 1);
        // The request line is the MBAP header, whose transaction byte varies, then unit 1,
        // function 3, address 0 and count 2; the last line holds the time and the values.
        assertTrue(reply, reply.matches("00 [0-9a-f]{2} 00 00 00 06 01 03 00 00 00 02\n.*\n\\d+ms 100, -2"));
        assertTrue(terminal.query("400050", 1).endsWith("ms Modbus exception 2: Illegal Data Address"));

        // nothing listening
        int deadPort = freePort();
        // With nothing bound on the port, connecting fails within 500 ms and query gives empty
        // text.
        assertFalse(client.sendRequest(500, point(400001, 1, 2, deadPort)));
        assertEquals("", new ModbusClient("127.0.0.1", deadPort, null).query("400001", 1));

        // a listener that never answers
        try (ServerSocket silent = new ServerSocket(0, 1, LOOPBACK)) {
            RegisterDevice quiet = point(400001, 1, 2, silent.getLocalPort());
            assertTrue(client.sendRequest(300, quiet));
            assertEquals("", client.exchange(quiet));
            assertFalse(quiet.isOnline());
            assertFalse(client.isConnected(quiet));
        }
    }
}
