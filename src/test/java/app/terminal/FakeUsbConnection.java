/*
 * Plays the device side of a USB connection for code that drives a serial adapter through
 * UsbDeviceConnection. Control requests are recorded together with a copy of their data. Each OUT
 * bulk transfer appends to written and, when device is set, passes its bytes to device and queues
 * any non-null result. Each IN transfer takes the next queued reply, or returns -1 after the
 * timeout. Interface claims and close always succeed and change nothing, so recorded data stays
 * readable after the connection is closed.
 */
package app.terminal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The device end of a USB connection: records control requests ({type, request, value, index})
 * and the bytes of OUT transfers, and answers IN transfers with what the device function returned
 * for the OUT transfers before them. Robolectric's shadow cannot answer IN transfers.
 */
public class FakeUsbConnection extends UsbDeviceConnection {
    public final List<int[]> controlRequests = new ArrayList<>();
    // the data of each control request, in the same order (null when it has none)
    public final List<byte[]> controlData = new ArrayList<>();
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    /**
     * When this is null, OUT transfers queue nothing, so IN transfers can only time out.
     */
    public Function<byte[], byte[]> device = null;

    public FakeUsbConnection(UsbDevice usbDevice) {
        super(usbDevice);
    }

    @Override
    public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        controlRequests.add(new int[]{requestType, request, value, index});
        // Copying keeps the record unchanged if the caller reuses its buffer; copyOf pads with
        // zeros when length exceeds the buffer.
        controlData.add(buffer == null ? null : Arrays.copyOf(buffer, length));
        return length;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (this) {
                // written shares the instance lock with the control-request records and
                // sentRequest.
                written.write(buffer, offset, length);
            }
            // device sees only this transfer's bytes, not the rest of the caller's buffer.
            byte[] reply = device == null ? null : device.apply(Arrays.copyOfRange(buffer, offset, offset + length));
            if (reply != null) {
                replies.add(reply);
            }
            return length;
        }
        try {
            byte[] reply = replies.poll(timeout, TimeUnit.MILLISECONDS);
            if (reply == null) {
                return -1;
            }
            // The whole reply is copied regardless of length, so the caller's buffer must have
            // room for it after offset.
            System.arraycopy(reply, 0, buffer, offset, reply.length);
            return reply.length;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Override
    public boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Override
    public boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Override
    public void close() {
    }

    /**
     * Index 1 of each record is the request code, so this reports whether any control transfer
     * used the given code.
     */
    public synchronized boolean sentRequest(int request) {
        for (int[] r : controlRequests) {
            if (r[1] == request) {
                return true;
            }
        }
        return false;
    }
}
