/*
 * Sends Modbus requests and reads replies over one of two transports chosen by the constructor: a
 * ByteChannel with header-framed or RTU (CRC) frames, or a list of Bluetooth sessions that are
 * written to and polled. The shared Object fields hold different things in each mode, so each
 * method works only on an instance built by the matching constructor. The channel methods cast
 * channel to a ByteChannel and lock on buffer or stream; the Bluetooth methods cast channel to the
 * session list and guard to an AtomicBoolean busy flag. transact and probe build a request, pass
 * it to sendAndReceive, which writes through a BluetoothSession and polls its receive buffer for a
 * CRC-valid frame, and then decode the reply; connect starts a ConnectThread for a session.
 */
package app.bluetooth.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.codec.FrameCodec;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;

import net.wimpi.modbus.ModbusException;

import io.ByteBuffer2;
import io.FrameBuffer;
import io.ModbusClient;

import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

import transport.ByteChannel;

import io.modbus.CrcUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BluetoothModbusClient implements ModbusClient {
    // Transport channel, or the list of Bluetooth sessions
    public final Object channel;
    /**
     * Request assembly buffer for channel mode; the Bluetooth constructor leaves it null.
     */
    public final ByteBuffer2 buffer;
    // Input frame buffer, or the Android context
    public final Object stream;
    /**
     * In channel mode this selects RTU framing with a CRC; the Bluetooth constructor stores its
     * showToasts argument here, and addDevice passes it to each new session.
     */
    public boolean rtuMode;
    /**
     * In Bluetooth mode sendAndReceive first stores the send time here and then replaces it with
     * the elapsed round trip in milliseconds, which probe prints; the channel constructor's 3000
     * is not read by the channel methods.
     */
    public long lastTime;
    // Hex dump of the last sent frame, or the message handler
    public Object lastResult;
    // Hex dump of the last received frame, or the busy flag
    public Serializable guard;

    /**
     * Channel mode: a 260-byte request buffer, an input FrameBuffer, and empty strings for the two
     * hex dumps.
     */
    public BluetoothModbusClient(ByteChannel channel) {
        rtuMode = false;
        lastTime = 3000L;
        lastResult = "";
        guard = "";
        this.channel = channel;
        this.buffer = new ByteBuffer2(260);
        this.stream = new FrameBuffer();
    }

    /**
     * Bluetooth mode: channel becomes an empty session list, stream holds the Context and
     * lastResult the Handler that addDevice hands to each session, and guard becomes the busy flag
     * shared by transact and probe.
     */
    public BluetoothModbusClient(Context activity, Handler handler, String address, boolean showToasts) {
        channel = new ArrayList<BluetoothSession>();
        buffer = null;
        rtuMode = false;
        lastTime = -1L;
        guard = new AtomicBoolean(false);
        stream = activity;
        lastResult = handler;
        // This overwrites the false set just above, so in this mode rtuMode carries the toast
        // setting rather than a framing choice.
        rtuMode = showToasts;
        // The first session is registered before the constructor returns, so a later getDevice for
        // the same address finds it.
        addDevice(address);
    }

    /**
     * A session is added only when no existing entry has the same address, so repeated calls with
     * one address keep a single session; the scan checks every entry and does not stop at the
     * first match.
     */
    public final void addDevice(String address) {
        List<BluetoothSession> list = (List<BluetoothSession>) channel;
        if (list != null) {
            boolean aList = false;
            for (BluetoothSession d : list) {
                if (d.address.equals(address)) {
                    aList = true;
                }
            }
            if (!aList) {
                ((List<BluetoothSession>) (List<BluetoothSession>) channel).add(new BluetoothSession((Context) stream, (Handler) lastResult, address, rtuMode));
            }
        }
    }

    @Override
    public final void sendRequest(ModbusMessage message) throws ModbusException {
        // Cleared first so that a failed write leaves no hex dump of an earlier frame.
        lastResult = "";

        if (!rtuMode) {
            try {
                // Locking on the shared buffer keeps two concurrent requests from writing into it
                // at once.
                synchronized (buffer) {
                    final ByteBuffer2 buf = buffer;
                    // Setting length to 0 makes each request overwrite the buffer from its start.
                    buf.length = 0;
                    message.writeTo(buf);
                    byte[] bytes = this.buffer.toByteArray();
                    ((ByteChannel) channel).send(bytes);
                    final byte[] bys = this.buffer.toByteArray();
                    lastResult = CrcUtils.toHex(0, bys.length, bys);
                }
            } catch (Exception ioex) {
                // Any failure, including one thrown by send, becomes this same ModbusException and
                // the cause is dropped.
                throw new ModbusException("I/O exception - failed to write.");
            }
        } else {
            try {
                synchronized (buffer) {

                    final ByteBuffer2 buf = buffer;
                    buf.length = 0;
                    // setHeadless makes jamod's writeTo leave out the TCP header, so the frame
                    // starts at the unit address as RTU expects.
                    message.setHeadless();
                    message.writeTo(buf);
                    ByteBuffer2 buf1 = this.buffer;
                    // The CRC is taken over every byte written so far, and its two values are
                    // appended in the array's order to complete the RTU frame.
                    final int[] crc = CrcUtils.calculateCrc(buf1.length, buf1.bytes);
                    this.buffer.writeByte(crc[0]);
                    this.buffer.writeByte(crc[1]);
                    final byte[] bts = this.buffer.toByteArray();
                    ((ByteChannel) channel).send(bts);
                    lastResult = CrcUtils.toHex(0, bts.length, bts);
                }
            } catch (Exception ioex) {
                throw new ModbusException("I/O exception - failed to write.");
            }
        }
    }

    /**
     * Returns the session with exactly this address. Otherwise it adds one and still returns null,
     * so the caller has to look it up again. An empty address skips the search and so always
     * yields null.
     */
    public final BluetoothSession getDevice(String address) {
        if (!address.isEmpty()) {
            for (BluetoothSession d : (List<BluetoothSession>) channel) {
                if (d.address.equals(address)) {
                    return d;
                }
            }
        }
        // Building a session can throw, for example when getRemoteDevice rejects a malformed
        // address; the failure is printed and null is returned.
        try {
            addDevice(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final ModbusMessage readResponse() throws ModbusException {
        try {
            synchronized (this.stream) {

                final FrameBuffer frame = (FrameBuffer) this.stream;
                final byte[] bs = ((ByteChannel) channel).receive();
                frame.pos = 0;
                frame.markPos = 0;
                frame.bytes = bs;
                frame.length = 256;
                ((FrameBuffer) this.stream).advance(7);
                // Offset 7 is the first byte after the 7-byte Modbus TCP header, which is the
                // function code.
                final int i = ((FrameBuffer) this.stream).readUnsignedByte();
                ((FrameBuffer) this.stream).rewind();
                final ModbusMessage response = ModbusResponse.createModbusResponse(i);
                response.readFrom((FrameBuffer) this.stream);
                return response;
            }
        } catch (Exception ioex) {
            throw new ModbusException("I/O exception - failed to read.");
        }
    }

    /**
     * Runs one request and reply for a device and returns the decoded text. It returns an empty
     * string when another exchange holds the guard, the request is empty, no frame comes back, a
     * retry is pending, or an exception is printed. compareAndSet makes a second caller return at
     * once instead of waiting, and only the caller that set the flag clears it in finally.
     */
    public final String transact(int timeout, RegisterDevice deviceConfig) {
        boolean acquired = false;
        try {
            if (((AtomicBoolean) guard).compareAndSet(false, true)) {
                acquired = true;

                if ((List<BluetoothSession>) channel != null) {
                    try {
                        final byte[] bytes = FrameCodec.buildRequest(deviceConfig);

                        if (bytes == null || bytes.length <= 0) {
                            return "";
                        }
                        // sendAndReceive stores the send time here and then the round-trip time.
                        lastTime = 0L;

                        AnalyticsLogger.toHexString(bytes);

                        long startTime = System.currentTimeMillis();

                        byte[] frame = sendAndReceive(deviceConfig.host, bytes, timeout);

                        long stopTime = System.currentTimeMillis();

                        // A null result means the session was unknown, nothing arrived, or an
                        // error was printed. A timeout with some bytes in hand still yields those
                        // bytes, so a non-null frame may be incomplete.
                        if (frame == null) {
                            deviceConfig.setPaused(true);
                            return "";
                        }

                        AnalyticsLogger.toHexString(frame);

                        deviceConfig.touchTimestamps();
                        deviceConfig.setPaused(false);
                        ModbusMessage msg = null;
                        try {
                            // A parse failure is printed and leaves msg null, and that null is
                            // then passed on to updateRetryCount and decodeResponse.
                            msg = AnalyticsLogger.parseResponse(deviceConfig.connectionState, frame.length, frame);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A positive count from updateRetryCount ends this round with an empty
                        // result and no decoding.
                        if (deviceConfig.updateRetryCount(msg) > 0) {
                            return "";
                        }

                        String result = FrameCodec.decodeResponse(frame, deviceConfig, msg);
                        return result;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } finally {
            if (acquired) {
                ((AtomicBoolean) guard).set(false);
            }
        }
        return "";
    }

    /**
     * Writes data through the session for address and polls the session's rxBuffer, which
     * ReaderThread fills, until a complete frame passes the CRC check or the timeout passes. It
     * returns a copy of the received bytes, or null when the session is unknown, nothing arrived,
     * or an exception was printed.
     */
    public final byte[] sendAndReceive(String address, byte[] data, int timeout) {
        byte[] rx = null;
        try {
            final BluetoothSession dev = getDevice(address);

            if (dev == null) return null;

            dev.writeBytes(data);
            // The timeout is measured from this moment.
            lastTime = System.currentTimeMillis();

            long elapsed = 0, timeoutMs = timeout;
            int totalRead = 0;
            byte[] snapshot = null;
            // Poll the receive buffer until a complete frame with a valid CRC arrives or time runs out
            while (Math.max(System.currentTimeMillis() - lastTime, elapsed) < timeoutMs) {
                // rxLength is volatile, so each pass sees the reader thread's latest count.
                totalRead = dev.rxLength;
                // Frames of three bytes or fewer are not checked yet.
                if (totalRead > 3) {
                    snapshot = (totalRead > 0) ? Arrays.copyOf(dev.rxBuffer, totalRead) : null;
                    long started = lastTime;
                    boolean finished = false;
                    if (totalRead > 0) {
                        // Completeness test for a read reply: address, function, the byte count at
                        // index 2, that many data bytes, and two CRC bytes. For example, a count
                        // of 4 needs 4 + 5 = 9 bytes, and more than 5 bytes are always required.
                        if (snapshot != null && totalRead > 5 && snapshot.length > 0 && totalRead >= ((snapshot[2] & 0xFF) + 5)) {
                            // Running the Modbus CRC over a frame including its own two CRC bytes
                            // gives 0 for both values when the frame is intact.
                            int[] crcCheck = CrcUtils.calculateCrc(totalRead, snapshot);
                            finished = (crcCheck[0] == 0) && (crcCheck[1] == 0);
                        }

                        if (finished) {
                            // Pushes elapsed to the limit so the while condition fails on the next
                            // check.
                            elapsed = timeoutMs;
                        } else elapsed = (System.currentTimeMillis() - started + 10);
                    }
                }
            }
            // lastTime now holds the round trip in milliseconds. After a timeout it is about the
            // timeout value, for example near 3000 for probe.
            lastTime = System.currentTimeMillis() - lastTime;
            // The copy length comes from the latest count, and the bytes come from the last
            // snapshot taken while more than three bytes were present.
            rx = (totalRead > 0) ? Arrays.copyOf(snapshot, totalRead) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rx;
    }

    /**
     * Sends one request to address with a 3000 ms timeout, built from ip, packetOverhead, the
     * value 7 and the BLE chip type, under the same busy flag as transact. It returns the request
     * hex, the reply hex, the round-trip time and the decoded text joined together. When busy,
     * when the request is empty, or on error it returns description, which is still empty in those
     * cases.
     */
    public final String probe(String address, String ip, int packetOverhead) {
        String description = "";
        boolean acquired = false;
        try {
            if (((AtomicBoolean) guard).compareAndSet(false, true)) {
                acquired = true;
                if ((List<BluetoothSession>) channel != null) {
                    try {
                        RegisterDevice conf = AnalyticsLogger.createRegisterDevice(ip, packetOverhead, 7, SerialChipType.BLUETOOTH_BLE);
                        final byte[] probe = FrameCodec.buildRequest(conf);
                        if (probe == null || probe.length <= 0) {
                            return description;
                        }
                        lastTime = 0L;

                        String requestHex = AnalyticsLogger.toHexString(probe) + "\n";
                        final byte[] reply = sendAndReceive(address, probe, 3000);
                        String decoded;
                        if (reply != null) {
                            String frameHex = AnalyticsLogger.toHexString(reply) + "\n";
                            decoded = FrameCodec.decodeResponse(reply, conf, null);
                            description = frameHex;
                        } else {
                            decoded = "";
                        }
                        // With no reply the description part is empty, so the text is the request
                        // hex line followed by the time, for example "3000ms " with nothing
                        // decoded after it.
                        return requestHex + description + lastTime + "ms " + decoded;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (acquired) {
                ((AtomicBoolean) guard).set(false);
            }
        }
        return description;
    }

    /**
     * Synchronizing on the session keeps two connects from racing. Only states 1 and 10 start a
     * connection. Any other state schedules a reset after 20 s on the main looper, which a session
     * connected by then skips.
     */
    public final void connect(String addresss) {
        // On the first call for a new address getDevice adds the session but returns null, so the
        // second lookup below picks it up.
        BluetoothSession device = getDevice(addresss);
        if (device == null) {
            addDevice(addresss);
            device = getDevice(addresss);
        }
        if (device != null) {
            synchronized (device) {
                try {
                    int i = device.state;
                    if (i == 10 || i == 1) {
                        device.setState(8);
                        // closeSocket sets state 10 again, and the ConnectThread constructor moves
                        // it back to 8.
                        device.closeSocket();
                        final BluetoothDevice get = device.device;
                        // 10, 11 and 12 are BluetoothDevice's BOND_NONE, BOND_BONDING and
                        // BOND_BONDED values; the switch only posts a toast for each.
                        final int bondState = get.getBondState();

                        switch (bondState) {
                            case 11: {
                                device.showToast("Pairing...");
                                break;
                            }
                            case 12: {
                                device.showToast("Paired");
                                break;
                            }
                            case 10: {
                                device.showToast("Not Paired");
                                break;
                            }
                        }
                        // An unbonded device only starts bonding here. The session stays at state
                        // 10 from closeSocket, so a later connect call starts the thread once
                        // bonding is done.
                        if (bondState == BluetoothDevice.BOND_NONE) {
                            device.device.createBond();
                            device.showToast("Attempting to Pair...try manual pairing upon failure");
                        } else {
                            (new ConnectThread(device, device.device)).start();
                            device.showToast("Starting");
                        }
                    } else {
                        // Resets the session 20 s later unless it is connected (state 9) by then.
                        final BluetoothSession pending = device;
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (pending.state != 9) {
                                pending.resetConnection();
                            }
                        }, 20000L);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets every session but leaves them all in the list, since remove(null) only drops a null
     * entry and does not change the list while it is iterated.
     */
    public final void disconnectAll() {
        List<BluetoothSession> list = (List<BluetoothSession>) channel;
        try {
            for (BluetoothSession d : list) {
                d.resetConnection();
                list.remove(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Channel-mode read that also keeps a hex dump of the received frame in guard; guard is
     * cleared to an empty String first, the same type it has in channel mode.
     */
    public final ModbusMessage receiveResponse() throws ModbusException {
        guard = "";
        try {
            // The non-RTU path is the header-based parse of readResponse plus the dump.
            if (!rtuMode) {
                synchronized (this.stream) {
                    final FrameBuffer frame = (FrameBuffer) this.stream;
                    final byte[] bs = ((ByteChannel) channel).receive();
                    frame.pos = 0;
                    frame.markPos = 0;
                    frame.bytes = bs;
                    frame.length = 256;
                    ((FrameBuffer) this.stream).advance(7);
                    final int i = ((FrameBuffer) this.stream).readUnsignedByte();
                    ((FrameBuffer) this.stream).rewind();
                    final ModbusMessage response = ModbusResponse.createModbusResponse(i);
                    response.readFrom((FrameBuffer) this.stream);
                    guard = ModbusUtil.toHex(response);
                    return response;
                }
            } else {
                synchronized (this.stream) {
                    // Prepare frame buffer cleared from any leftovers
                    final FrameBuffer frame = (FrameBuffer) this.stream;
                    final byte[] bs = ((ByteChannel) channel).receive();
                    frame.pos = 0;
                    frame.markPos = 0;
                    frame.bytes = bs;
                    frame.length = 256;
                    ((FrameBuffer) this.stream).advance(1);
                    final int i = ((FrameBuffer) this.stream).readUnsignedByte();
                    final int bytesLeft = ((FrameBuffer) this.stream).readUnsignedByte();
                    final ModbusMessage response;
                    try {
                        response = ModbusResponse.createModbusResponse(i);
                        response.setHeadless();
                        switch (i) {
                            case 6:
                            case 16:
                            case 5:
                            case 15: {
                                // Fixed-length write responses: address, function and 4 data
                                // bytes, then the CRC
                                final FrameBuffer frame1 = (FrameBuffer) this.stream;
                                // Loads the 6 bytes before the CRC so readFrom parses them; the
                                // CRC at offsets 6 and 7 is then compared with the CRC of those 6
                                // bytes.
                                frame1.load(6, bs);
                                response.readFrom((FrameBuffer) this.stream);
                                int[] writeCrc = CrcUtils.calculateCrc(6, bs);
                                if ((bs[6] & 255) != writeCrc[0] || (bs[7] & 255) != writeCrc[1]) {
                                    throw new IOException("CRC Error in received frame: 6 bytes: " + CrcUtils.toHex(0, 6, bs));
                                }
                                break;
                            }
                            default: {
                                // other read type or exception
                                if (bytesLeft <= 0) {
                                    // A zero count leaves no data to parse, so the read fails
                                    // before loading.
                                    throw new ModbusException("Length = 0");
                                }
                                final FrameBuffer frame5 = (FrameBuffer) this.stream;
                                // Loads the address, function, count and data bytes; for example,
                                // a count of 4 loads 4 + 3 = 7 bytes, and the CRC is then read at
                                // the two offsets just past the buffer's length.
                                frame5.load(bytesLeft + 3, bs);
                                ((FrameBuffer) this.stream).rewind();
                                response.readFrom((FrameBuffer) this.stream);
                                final int payLoadLength = ((FrameBuffer) this.stream).length;
                                int[] crc = CrcUtils.calculateCrc(payLoadLength, bs);
                                int crc1 = (bs[payLoadLength] & 255);
                                int crc2 = (bs[payLoadLength + 1] & 255);
                                // The dump includes both CRC bytes and is stored before the check,
                                // so it is kept even when the CRC fails.
                                guard = CrcUtils.toHex(0, payLoadLength + 2, bs);
                                if (crc1 != crc[0] || crc2 != crc[1]) {
                                    throw new IOException("CRC Error in received frame: " + payLoadLength + " bytes: " + CrcUtils.toHex(0, payLoadLength, ((FrameBuffer) this.stream).bytes));
                                }
                                break;
                            }
                        }
                    } catch (Exception ioex) {
                        // Every error in this block, including the CRC IOExceptions and the
                        // zero-length ModbusException, is rethrown with this one message.
                        throw new ModbusException("Error Reading Modbus UDP/RTU Response");
                    }
                    // The parsed message must report the same function code as the byte read from
                    // the frame.
                    if (response.getFunctionCode() != i) {
                        throw new ModbusException("Function Code Mismatch");
                    }
                    return response;
                }
            }
        } catch (InterruptedIOException ex) {
            // Socket timed out
            throw new ModbusException("Socket timed out.");
        } catch (Exception e) {
            // The ModbusExceptions thrown above are also caught here, so callers see only this
            // message or the timeout one.
            e.printStackTrace();
            throw new ModbusException("I/O exception - failed to read.");
        }
    }
}
