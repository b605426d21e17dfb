/*
 * Drives one Modbus read over a classic Bluetooth link. The client connects to a bonded device,
 * and a second thread reads the request bytes the client wrote to the shadow socket and feeds back
 * an RTU reply. probe's text result is then checked for the request, the reply and the decoded
 * value. The latch keeps the far-end thread alive until probe has returned.
 */
package app.bluetooth.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Classic Bluetooth (SPP) through BluetoothModbusClient, with Robolectric's socket as the link and
 * a thread playing the Modbus slave at its far end.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModbusClientTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void requestAndReplyOverClassicBluetooth() throws Exception {
        BluetoothModbusClient client = new BluetoothModbusClient(RuntimeEnvironment.getApplication(), null, ADDRESS, false);
        BluetoothSession session = client.getDevice(ADDRESS);
        shadowOf(session.device).setBondState(BluetoothDevice.BOND_BONDED);
        client.connect(ADDRESS);
        // Waits at most about 3 s (300 tries of 10 ms) for the session to report connected; the
        // assertion after the loop fails if it never does.
        for (int i = 0; i < 300 && session.state != BluetoothSession.SESSION_CONNECTED; i++) {
            Thread.sleep(10);
        }
        assertEquals(BluetoothSession.SESSION_CONNECTED, session.state);

        // unit 1 answers the read of holding register 0 with 0x1234
        ShadowBluetoothSocket socket = shadowOf(session.readerThread.socket);
        // An RTU read request is 8 bytes: unit, function, two address bytes, two count bytes and
        // two CRC bytes. readFully blocks until all of them have been written.
        byte[] request = new byte[8];
        CountDownLatch done = new CountDownLatch(1);
        Thread slave = new Thread(() -> {
            try {
                new DataInputStream(socket.getOutputStreamSink()).readFully(request);
                OutputStream reply = socket.getInputStreamFeeder();
                // Unit 1, function 3, byte count 2, the value bytes 0x12 0x34, then the frame's
                // CRC bytes.
                reply.write(new byte[]{1, 3, 2, 0x12, 0x34, (byte) 0xB5, 0x33});
                reply.flush();
                // The pipe fails its reader once the writing thread has ended.
                done.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        slave.start();
        String result = client.probe(ADDRESS, "400001", 1);
        done.countDown();
        client.disconnectAll();

        assertEquals("01 03 00 00 00 01 84 0a", io.modbus.CrcUtils.toHex(0, 8, request));
        // probe's text is the request in hex, then the reply in hex, then the elapsed time ending
        // in ms and the value; 0x1234 is 4660.
        assertTrue(result, result.startsWith("01 03 00 00 00 01 84 0a\n01 03 02 12 34 b5 33\n"));
        assertTrue(result, result.endsWith("ms 4660"));
    }
}
