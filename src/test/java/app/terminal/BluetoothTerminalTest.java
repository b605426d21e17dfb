/*
 * Exercises one Modbus read over BLE. The shadow gatt offers a UART service whose characteristic
 * can be written and can notify. The terminal connects and enables notifications through the
 * client-config descriptor. A second thread waits for the 8-byte request, then delivers the reply
 * as two notifications by calling the socket's characteristic callback. exchangeString's text and
 * the bytes last written to the gatt are then checked, and the terminal is disconnected.
 */
package app.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.serial.SerialSocket;
import ble.BleCharacteristicUuids;
import ble.BleDescriptorUuids;
import ble.BleUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * BLE through BluetoothTerminal and SerialSocket, with Robolectric's gatt as the link to an
 * "HMSoft" serial module whose UART characteristic a thread answers by notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTerminalTest {
    static final String ADDRESS = "00:11:22:33:44:66";

    @Test
    public void requestAndReplyOverBleNotifications() throws Exception {
        BluetoothGattService service = new BluetoothGattService(BleUuids.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic uart = new BluetoothGattCharacteristic(BleCharacteristicUuids.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The terminal switches notifications on by writing this descriptor, and the written value
        // is checked right after connect.
        uart.addDescriptor(new BluetoothGattDescriptor(BleDescriptorUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(uart);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // the module accepts the connection as soon as the gatt opens
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt module = shadowOf(gatt);
            module.addDiscoverableService(service);
            module.allowCharacteristicNotification(uart);
            module.notifyConnection(ADDRESS);
        });

        BluetoothTerminal terminal = new BluetoothTerminal(RuntimeEnvironment.getApplication(), null);
        terminal.connect(ADDRESS);
        // connect has already reached state 3 when it returns; disconnect later leaves the
        // terminal at 1.
        assertEquals(3, terminal.connectionState);
        SerialSocket socket = BluetoothTerminal.serialSocket;
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, uart.getDescriptor(BleDescriptorUuids.CLIENT_CONFIG).getValue());

        // unit 1 answers the read of holding register 0 with 0x1234
        ShadowBluetoothGatt module = shadowOf(socket.gatt);
        Thread slave = new Thread(() -> {
            try {
                // the last write so far switched notifications on
                while (module.getLatestWrittenBytes().length != 8) {
                    Thread.sleep(5);
                }
                // the reply comes in two parts, the second after more than half the 3000 ms timeout
                uart.setValue(new byte[]{1, 3, 2, 0x12});
                // Calling the socket's callback directly plays the module's notification of the
                // new characteristic value.
                socket.onCharacteristicChanged(socket.gatt, uart);
                // The 7-byte reply is whole only after the second part arrives 1700 ms later, so
                // exchangeString has to keep collecting across that gap within its timeout.
                Thread.sleep(1700);
                uart.setValue(new byte[]{0x34, (byte) 0xB5, 0x33});
                socket.onCharacteristicChanged(socket.gatt, uart);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        slave.start();
        String result = terminal.exchangeString("400001", 1);
        // Joining ensures both parts were delivered before the assertions run.
        slave.join();
        terminal.disconnect();

        // The last bytes written to the gatt are the RTU request for holding register 0: unit 1,
        // function 3, address 0, count 1, then its CRC.
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 1, (byte) 0x84, 0x0A}, module.getLatestWrittenBytes());
        assertTrue(result, result.startsWith("01 03 00 00 00 01 84 0a\n01 03 02 12 34 b5 33\n"));
        assertTrue(result, result.endsWith("ms 4660"));
        assertEquals(1, terminal.connectionState);
    }
}
