/*
 * Thread with two jobs chosen by kind. Kind 0 polls a UsbSerialPort3's status endpoint and copies
 * set status bits into the port's LineConfig until the port reaches state 3 or 7. Any other kind
 * is a worker that runs Runnables taken from a TaskHolder's queue forever. The TaskHolder
 * constructor always picks the worker.
 */
package app.data;

import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.task.TaskHolder;
import io.modbus.BlockingNodePool;

public final class StatusPollThread extends Thread {
    public int kind;
    public final Object owner;

    public StatusPollThread(TaskHolder taskHolder) {
        this(taskHolder, 1);
    }

    public StatusPollThread(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                UsbSerialPort3 port = (UsbSerialPort3) this.owner;
                // Endpoint index 2 of the port's interface is read with 2-byte bulk transfers.
                UsbEndpoint endpoint = port.usbInterface.getEndpoint(2);
                byte[] buffer = new byte[2];
                ByteBuffer.wrap(buffer);
                // transfers during the first second are discarded
                boolean warmingUp = true;
                long startTime = SystemClock.elapsedRealtime();
                while (true) {
                    int state = port.state;
                    // States 3 and 7 end the thread; any other state keeps polling.
                    if (state != 3 && state != 7) {
                        Arrays.fill(buffer, (byte) 0);
                        // Blocks up to 1000 ms, so the one-second warm-up spans only one or two
                        // transfers.
                        int bulkTransfer = port.connection.bulkTransfer(endpoint, buffer, 2, 1000);
                        if (warmingUp) {
                            if (SystemClock.elapsedRealtime() - startTime >= 1000) {
                                warmingUp = false;
                            }
                        } else if (bulkTransfer > 0 && port.state == 5) {
                            // status bits arrive in the second byte
                            int status = (buffer[1] & 255) | 0;
                            LineConfig lineConfig = port.lineSettings;
                            // Bits only ever set fields to 1 and are never cleared here. For
                            // example, status 0x05 sets baudRate and parity.
                            if ((status & 1) != 0) {
                                lineConfig.baudRate = 1;
                            }
                            if ((status & 2) != 0) {
                                lineConfig.dataBits = 1;
                            }
                            if ((status & 8) != 0) {
                                lineConfig.stopBits = 1;
                            }
                            if ((status & 4) != 0) {
                                lineConfig.parity = 1;
                            }
                        }
                    } else {
                        return;
                    }
                }
            default:
                while (true) {
                    // take blocks until a task arrives; an exception from a task is printed and
                    // the loop keeps going.
                    try {
                        ((Runnable) ((BlockingNodePool) ((TaskHolder) this.owner).queue).take()).run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }
}
