/*
 * Adapts one numbered port of a shared UsbSerialPort4 to the UsbSerialPort2 API. Each method
 * checks the port's state and parameters, then hands off to the owner's openPort, closePort, read,
 * write, setBaudRate, setRts or vendorCommand calls. open() and close() synchronize on writeLock,
 * read() on readLock and write() on stateLock, so a read and a write can run at the same time.
 * read() and write() block on the owner's PortState signals for this port, which UsbIoThread
 * raises when data arrives or the device reports room to write.
 */
package app.data;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One port of the owner's device, chosen by portIndex. The state field is 1 after construction or
 * close(), 4 while close() runs, and 2 after open() succeeds; read, write, purge and the setters
 * all require 2.
 */
public final class SerialPort extends UsbSerialPort2 {
    /**
     * Index into owner.ports and the port argument of every owner call; it is -1 only until the
     * constructor finishes.
     */
    public int portIndex;
    public UsbSerialPort4 owner;
    public int state;
    public final Object writeLock;
    public final Object readLock;
    public int baudRate;
    /**
     * Bytes sent since the last write notification; write() stops sending once it reaches 4096 and
     * sets it back to 0 when writeSignal fires.
     */
    public int writeCount;

    /**
     * Held for the whole of write(), so writes from different threads never interleave their
     * chunks.
     */
    public final Object stateLock;

    /**
     * Starts in state 1 with a recorded rate of 38400; no owner call is made until open().
     */
    public SerialPort(UsbSerialPort4 usbSerialPort, int index) {
        this.portIndex = -1;
        this.owner = null;
        this.writeCount = 0;
        this.stateLock = new Object();
        this.readLock = new Object();
        this.writeLock = new Object();
        this.open = true;
        this.owner = usbSerialPort;
        this.portIndex = index;
        this.baudRate = 38400;
        this.state = 1;
    }

    @Override
    public final void close() throws SerialPortException {
        // Shares writeLock with open(), so the two never overlap; close() does not check the
        // current state first, so it also runs on a port that was never opened.
        synchronized (this.writeLock) {
            // State 4 is held while the owner call runs, and open() rejects it. If the call
            // fails, the state stays 4 and open() throws until a later close() succeeds.
            this.state = 4;
            if (!this.owner.closePort(this.portIndex)) {
                throw new SerialPortException(UsbSerialError.PortIsNotOpened);
            }
            // A read() or write() loop running on another thread sees the state leave 2 and stops
            // at its next check.
            this.state = 1;
        }
    }

    @Override
    public final void purge() throws SerialPortException {
        if (this.state != 2) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        int index = this.portIndex;
        PortState portState = this.owner.ports[index];
        // The shared PortState can report closed while this object is still in state 2; that case
        // is reported as PortReopened.
        if (!portState.open) {
            throw new SerialPortException(UsbSerialError.PortReopened);
        }
        // Same request code the I/O thread sends with value 0 when the ring fills, here with value
        // 1; its result is not checked.
        this.owner.vendorCommand(64, 7, 1, index, null);
        if (this.owner.vendorCommand(64, 9, 8, index, null) < 0) {
            throw new SerialPortException(UsbSerialError.UsbRequestFailed, "PURGE_INPUT failed");
        }
        // Runs only after the input request succeeds: flowOpen lets the I/O thread send its pause
        // request again, and equal indexes make getAvailable() return 0, emptying the ring.
        portState.flowOpen = true;
        portState.readIndex = 0;
        portState.writeIndex = 0;
        // If this last request fails, the ring has already been emptied.
        if (this.owner.vendorCommand(64, 9, 4, index, null) < 0) {
            throw new SerialPortException(UsbSerialError.UsbRequestFailed);
        }
    }

    @Override
    public final int getBaudRate() {
        // sneakyThrow lets the checked SerialPortException escape a method that declares no throws
        // clause.
        try {
            if (this.state != 2) {
                throw new SerialPortException(UsbSerialError.PortIsNotOpened);
            }
            // This is 38400 from construction until setLineConfig stores a new rate. setBaudRate
            // does not change it.
            int rate = this.baudRate;
            if (rate <= 0) {
                throw new SerialPortException(UsbSerialError.InvalidResource);
            }
            return rate;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final UsbDevice getDevice() {
        return this.owner.usbDevice;
    }

    @Override
    public final int getDeviceId() {
        // Throws NullPointerException when the owner has no device; open() checks for that case
        // and getDeviceId() does not.
        return this.owner.usbDevice.getDeviceId();
    }

    @Override
    public final void open() throws SerialPortException {
        synchronized (this.writeLock) {
            UsbSerialPort4 usbSerialPort = this.owner;
            if (usbSerialPort.usbDevice == null) {
                throw new SerialPortException(UsbSerialError.UsbNotReady);
            }
            int currentState = this.state;
            // Both branches raise PortReopened, so any state other than 1 is refused, including a
            // port left in 4 by a failed close().
            if (currentState == 4) {
                throw new SerialPortException(UsbSerialError.PortReopened);
            }
            if (currentState != 1) {
                throw new SerialPortException(UsbSerialError.PortReopened);
            }
            if (!usbSerialPort.openPort(this.portIndex)) {
                throw new SerialPortException(UsbSerialError.PortIsNotOpened);
            }
            // The state becomes 2 only after the owner accepts the port, so a failed openPort
            // leaves it at 1 and open() can be retried.
            this.state = 2;
        }
    }

    @Override
    public final int read(byte[] data, int timeout) throws SerialPortException {
        // Each call fills at most the first 128 bytes of data, so data must hold at least 128
        // bytes; any larger array uses only its first 128.
        byte[] chunk = new byte[data.length];
        ByteBuffer output = ByteBuffer.wrap(data);
        if (128 > data.length) {
            throw new SerialPortException(UsbSerialError.ReadOverflow);
        }
        // The state captured here is compared on every pass, so a close() during the loop ends it.
        int currentState = this.state;
        if (currentState != 2) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        synchronized (this.readLock) {
            int remaining = 128;
            boolean waited = false;
            // Waits once for new data after an empty read, then gives up.
            while (remaining != 0 && currentState == this.state) {
                int read = this.owner.read(this.portIndex, remaining, chunk);
                if (read > 0) {
                    output.put(chunk, 0, read);
                    remaining -= read;
                    waited = false;
                } else {
                    if (waited) {
                        break;
                    }
                    // Example: the owner returns 100 bytes and then 0, so the call waits once; if
                    // the next read brings 28 the result is 128, and if it brings 0 again the
                    // result is 100.
                    this.owner.ports[this.portIndex].readSignal.await(timeout);
                    waited = true;
                }
            }
            return 128 - remaining;
        }
    }

    @Override
    public final void setBaudRate(int rate) {
        try {
            if (this.state != 2) {
                throw new SerialPortException(UsbSerialError.PortIsNotOpened);
            }
            // Only the owner's rate changes here, so getBaudRate keeps reporting the last value
            // stored by setLineConfig.
            this.owner.setBaudRate(this.portIndex, rate);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void setControlLines(SerialStatus serialStatus) throws SerialPortException {
        int rtsMode;
        int xonXoffMode;
        if (this.state != 2) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        // Bits 0-1 of lines select the RTS mode passed to setRts: 3 gives 2, 2 gives 3 and 0 gives
        // 0, while 1 is rejected.
        int flowBits = serialStatus.lines & 3;
        if (flowBits == 3) {
            rtsMode = 2;
        } else if (flowBits == 2) {
            rtsMode = 3;
        } else {
            if (flowBits != 0) {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
            rtsMode = 0;
        }
        // Bits 2-3 of dtr select the value of vendor request 6: 12 gives 1, 4 gives 2, 8 gives 3
        // and 0 gives 0; other dtr bits are ignored.
        int xonXoffBits = serialStatus.dtr & 12;
        if (xonXoffBits == 12) {
            xonXoffMode = 1;
        } else if (xonXoffBits == 4) {
            xonXoffMode = 2;
        } else if (xonXoffBits == 8) {
            xonXoffMode = 3;
        } else {
            if (xonXoffBits != 0) {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
            xonXoffMode = 0;
        }
        // Any bit of rts within 48 makes the call fail; rts is not otherwise used here.
        if ((serialStatus.rts & 48) != 0) {
            throw new SerialPortException(UsbSerialError.InvalidParameter);
        }
        // setRts runs before the vendor request, so if that request fails the RTS mode has already
        // changed.
        this.owner.setRts(this.portIndex, rtsMode);
        if (this.owner.vendorCommand(64, 6, xonXoffMode, this.portIndex, null) < 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error: Failed to call ");
            sb.append("RQ_VENDOR_SET_XONXOFF");
            Log.e("com.moxa.mxuportapi", sb.toString());
            throw new SerialPortException(UsbSerialError.UsbRequestFailed, "Failed to call setXonXoff");
        }
    }

    @Override
    public final void setLineConfig(LineConfig lineConfig) throws SerialPortException {
        int stopBits;
        int parity;
        int dataBits;
        if (this.state != 2) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        int rate = lineConfig.baudRate;
        // Rates from 1 to 921600 pass; 115200 is accepted, while 0 or 1000000 throw before any
        // device call.
        if (rate <= 0 || rate > 921600) {
            throw new SerialPortException(UsbSerialError.InvalidParameter);
        }
        // Parity 0-3 and stop bits 0-2 pass through unchanged; data bits index 0-3 becomes 5-8
        // bits, so index 3 gives 8.
        int parityIndex = lineConfig.parity;
        if (parityIndex == 0) {
            parity = 0;
        } else if (parityIndex == 1) {
            parity = 1;
        } else if (parityIndex == 2) {
            parity = 2;
        } else {
            if (parityIndex != 3) {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
            parity = 3;
        }
        int dataBitsIndex = lineConfig.dataBits;
        if (dataBitsIndex == 0) {
            dataBits = 5;
        } else if (dataBitsIndex == 1) {
            dataBits = 6;
        } else if (dataBitsIndex == 2) {
            dataBits = 7;
        } else {
            if (dataBitsIndex != 3) {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
            dataBits = 8;
        }
        int stopBitsIndex = lineConfig.stopBits;
        if (stopBitsIndex == 0) {
            stopBits = 0;
        } else if (stopBitsIndex == 1) {
            stopBits = 1;
        } else {
            if (stopBitsIndex != 2) {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
            stopBits = 2;
        }
        UsbSerialPort4 usbSerialPort = this.owner;
        // The rate goes out before the line request; if that request fails the device keeps the
        // new rate but this.baudRate is not updated.
        usbSerialPort.setBaudRate(this.portIndex, rate);
        int index = this.portIndex;
        // Four-byte payload: data bits, parity, stop bits, then a zero byte, in that order.
        ByteBuffer line = ByteBuffer.allocate(4);
        line.put((byte) dataBits);
        line.put((byte) parity);
        line.put((byte) stopBits);
        line.put((byte) 0);
        if (usbSerialPort.vendorCommand(64, 2, 0, index, line) < 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error: Failed to call ");
            sb.append("RQ_VENDOR_SET_LINE");
            Log.e("com.moxa.mxuportapi", sb.toString());
            throw new SerialPortException(UsbSerialError.UsbRequestFailed, "Failed to setLilne");
        }
        // Stored only after both device calls succeed, so getBaudRate() reports the last fully
        // applied setting.
        this.baudRate = lineConfig.baudRate;
    }

    @Override
    public final int write(int length, byte[] data) throws SerialPortException {
        if (this.state != 2) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        int written = 0;
        // Reference time for the 1100 ms limit; every call to the owner that sends bytes resets
        // it, so the limit counts time without progress.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        synchronized (this.stateLock) {
            while (length > 0 && this.state == 2) {
                // Too much data queued: wait for the device's write notification.
                waitForSpace:
                if (this.writeCount >= 4096) {
                    // Waits on writeSignal in 1000 ms steps; a signal clears writeCount and
                    // sending resumes, otherwise once 1100 ms pass without progress the call
                    // returns the bytes written so far.
                    do {
                        if (this.state != 2) {
                            break waitForSpace;
                        }
                        if (this.owner.ports[this.portIndex].writeSignal.await(1000)) {
                            this.writeCount = 0;
                            break waitForSpace;
                        }
                    } while (SystemClock.elapsedRealtime() - elapsedRealtime < 1100);
                    return written;
                }
                int pending = this.writeCount + length;
                // Only the unsent tail is passed: after 1000 of 1500 bytes are sent, rest is
                // data[1000..1500) and length is 500.
                byte[] rest = written == 0 ? data : Arrays.copyOfRange(data, written, written + length);
                // The final argument is true when this chunk would take writeCount to 4096 or
                // more.
                int sent = this.owner.write(this.portIndex, rest, length, pending >= 4096);
                // A negative result is retried until 1100 ms have passed since the last progress.
                if (sent < 0) {
                    if (SystemClock.elapsedRealtime() - elapsedRealtime >= 1100) {
                        break;
                    }
                } else {
                    if (sent != 0) {
                        elapsedRealtime = SystemClock.elapsedRealtime();
                    }
                    written += sent;
                    length -= sent;
                    this.writeCount += sent;
                }
            }
        }
        // The count can be less than the requested length when the state changes or the time limit
        // runs out.
        return written;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast means the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
