/*
 * Drives a USB serial adapter through vendor control requests on endpoint zero and bulk transfers
 * on the first two endpoints of interface 0. The constructor needs USB permission. When interface
 * 0 has a single endpoint, it downloads a firmware image chosen by product id and then throws;
 * otherwise it leaves the port closed. open() claims the interface, starts a status poll thread
 * and sends the configuration held in portConfig and writeData, after which read, write, purge and
 * the setters require state 5. Device requests go through controlRequest, and close() moves the
 * state to 7 so running read and write loops stop before the connection is released.
 */
package app.data;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

import codes.ErrorCodes;
import config.PortConfig;
import context.ContextKey;
import net.wimpi.modbus.util.ModbusUtil;

public final class UsbSerialPort3 extends UsbSerialPort2 {
    /**
     * Payload length of the firmware image; the download buffer adds a 3-byte header, so 0x3F9C +
     * 3 = 16287 bytes are sent.
     */
    public final Integer firmwareLength = 0x3F9C;
    /**
     * Largest chunk per firmware bulk transfer; when each transfer takes a full chunk, 16287 bytes
     * go out as 254 chunks of 64 and one of 31.
     */
    public final Integer maxTransferSize = 0x40;
    public final PortConfig portConfig;
    public final ContextKey writeData;
    /**
     * Held for the whole of write(), so concurrent writes do not interleave on the out endpoint;
     * read() does not take it.
     */
    public final Object lock;
    /**
     * Holds bytes received beyond what one read() could return; its position is the count of
     * stored bytes, which always start at index 0.
     */
    public final ByteBuffer readBuffer;
    public final LineConfig lineSettings;
    /**
     * Lifecycle code: 1 new, 2 interface claimed during construction, 3 closed, 4 opening, 5 open,
     * 7 closing; only 5 allows I/O and only 1 or 3 allows open().
     */
    public int state;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    /**
     * Parsed from the device name in the constructor; both stay 0 when the name cannot be parsed.
     */
    public int busNumber;
    public int deviceAddress;

    /**
     * Without USB permission the port is marked not open and UsbNoPermission is thrown before any
     * device access.
     */
    public UsbSerialPort3(final UsbManager usbManager, final UsbDevice device, final int portIndex) {
        super();
        this.portConfig = new PortConfig(this);
        this.writeData = new ContextKey(this);
        this.lock = new Object();
        this.readBuffer = ByteBuffer.allocate(1024);
        this.lineSettings = new LineConfig(0);
        this.state = 1;
        // Set once a firmware image has been sent to the device.
        boolean bl = false;
        this.usbManager = usbManager;
        this.device = device;
        boolean bl2;
        if (this.usbManager.hasPermission(this.device)) {
            bl2 = true;
        } else {
            bl2 = false;
        }
        if (bl2) {
            super.open = true;
            // Default line setup written into the config block that open() sends as SET_CONFIG:
            // 38400 baud, data-bits code 3, parity and stop-bits codes 0; the writeData block
            // filled below is what open() sends as WRITE_DATA with index 5.
            this.portConfig.setBaudRate(38400);
            this.portConfig.setDataBits((byte) 3);
            this.portConfig.setFlags(24576);
            this.portConfig.setParity((byte) 0);
            this.portConfig.setStopBits((byte) 0);
            ((ByteBuffer) this.portConfig.buffer).put(9, (byte) 0);
            ((ByteBuffer) this.portConfig.buffer).put(8, (byte) 19);
            ((ByteBuffer) this.portConfig.buffer).put(7, (byte) 17);
            ((ByteBuffer) this.writeData.buffer).put(0, (byte) 48);
            ((ByteBuffer) this.writeData.buffer).put(1, (byte) 1);
            ((ByteBuffer) this.writeData.buffer).put(2, (byte) 1);
            ((ByteBuffer) this.writeData.buffer).putShort(3, (short) 0);
            ((ByteBuffer) this.writeData.buffer).putShort(5, (short) -92);
            ((ByteBuffer) this.writeData.buffer).put(7, (byte) 52);
            this.writeData.setMode((byte) 48);
            this.state = 1;
            // Temporary connection for the firmware download and descriptor reads; it is closed
            // again before the constructor ends, so open() opens its own.
            this.connection = this.usbManager.openDevice(device);
            if (this.connection != null) {
                this.usbInterface = device.getInterface(0);
                if (this.usbInterface == null) {
                    throw sneakyThrow(new SerialPortException(UsbSerialError.UsbOpenFailed));
                }
                try {
                    final byte[] buffer = new byte[1024];
                    final int n = this.connection.controlTransfer(128, 6, 769, 1033, buffer, 1024, 0);
                    if (n > 0) {
                        new String(buffer, 2, n - 2, "UTF-16LE");
                    }
                    final int controlTransfer = this.connection.controlTransfer(128, 6, 770, 1033, buffer, 1024, 0);
                    if (controlTransfer > 0) {
                        new String(buffer, 2, controlTransfer - 2, "UTF-16LE");
                    }
                } catch (final UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                // The download runs only when interface 0 has exactly one endpoint and can be
                // claimed; otherwise the constructor goes straight to closing the connection.
                if (this.usbInterface.getEndpointCount() == 1 && this.connection.claimInterface(this.usbInterface, true)) {
                    this.state = 2;
                    for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                        final int[] types = com.google.common.base.EnumTables.values(14);
                        for (int t = 0; t < 14; ++t) {
                            final int type = types[t];
                            ErrorCodes.ordinal(type);
                            if (4362 == usbDevice.getVendorId()) {
                                ErrorCodes.ordinal(type);
                                usbDevice.getProductId();
                            }
                        }
                    }
                    // Only the product id is compared with the model table; the vendor id of the
                    // matching entry is only passed on to the firmware builder.
                    final int productId2 = device.getProductId();
                    final UsbEndpoint endpoint = this.usbInterface.getEndpoint(0);
                    final int n2 = this.firmwareLength + 3;
                    // Send the firmware image of the first model whose product id matches.
                    for (final MoxaModel moxaModel : MoxaModel.values()) {
                        final int vendorId = moxaModel.getVendorId();
                        final int productId3 = moxaModel.getProductId();
                        if (productId3 != productId2) {
                            continue;
                        }
                        final ByteArrayBuffer buildFirmware = MoxaModel.buildFirmware(vendorId, productId3, n2);
                        if (buildFirmware != null) {
                            final byte[] buffer2 = buildFirmware.buffer();
                            // Bytes between the real image size and the fixed length are set to
                            // 0xFF, so every image is padded to the same 16287 bytes.
                            Arrays.fill(buffer2, MoxaModel.getFirmwareSize(vendorId, productId3), n2, (byte) -1);
                            int n4 = 0;
                            // The checksum sums the payload bytes as signed values and keeps the
                            // low byte in header byte 2; for example, payload bytes 0x01 and 0xFF
                            // add to 1 + (-1) = 0, stored as 0x00.
                            for (int i = 3; i < n2; ++i) {
                                n4 += buffer2[i];
                            }
                            final int n5 = n2 - 3;
                            // Header bytes 0 and 1 hold the payload length low byte first: 16284 =
                            // 0x3F9C gives 0x9C, then 0x3F.
                            buffer2[0] = ModbusUtil.lowByte(n5);
                            buffer2[1] = ModbusUtil.hiByte(n5);
                            buffer2[2] = (byte) n4;
                            final byte[] array = new byte[64];
                            int j = 0;
                            bl = true;
                            // j advances by what the device accepted, so after a short transfer
                            // the next chunk starts at the first unaccepted byte.
                            while (j < n2) {
                                int n6 = n2 - j;
                                // Takes 64 bytes while more than 64 remain, otherwise only the
                                // remainder.
                                if (this.maxTransferSize.compareTo(n2 - j) < 0) {
                                    n6 = this.maxTransferSize;
                                }
                                for (int k = 0; k < n6; ++k) {
                                    array[k] = buffer2[k + j];
                                }
                                if (this.connection == null) {
                                    Log.e("com.moxa.mxuportapi", "Error: USBConnection is disconnection when downlonading firmware.");
                                    bl = false;
                                    break;
                                }
                                final int transferred = this.connection.bulkTransfer(endpoint, array, n6, 1000);
                                // A failed transfer releases the interface and closes the
                                // connection before throwing, so nothing stays claimed.
                                if (transferred < 0) {
                                    this.connection.releaseInterface(this.usbInterface);
                                    this.connection.close();
                                    this.connection = null;
                                    throw sneakyThrow(new SerialPortException(UsbSerialError.UsbRequestFailed));
                                }
                                j += transferred;
                            }
                        }
                        break;
                    }
                    // After a download the device gets request 12 following a 100 ms pause.
                    if (bl) {
                        try {
                            Thread.sleep(100L);
                        } catch (final InterruptedException ex2) {
                        }
                        this.controlRequest(64, 12, 0, 3, null);
                    }
                    this.connection.releaseInterface(this.usbInterface);
                    this.usbInterface = null;
                }
                // Whether or not firmware was sent, the temporary connection is closed and cleared
                // here, so open() starts with a fresh openDevice call.
                this.connection.close();
                this.connection = null;
            }
            final String deviceName = device.getDeviceName();
            // For a name such as /dev/bus/usb/001/002, the first match is /001/002, giving bus 1
            // and address 2.
            final Pattern compile = Pattern.compile("[usb/](\\d+)/(\\d+)");
            if (deviceName != null && !deviceName.isEmpty()) {
                final Matcher matcher = compile.matcher(deviceName);
                if (!matcher.find()) {
                    Log.e("com.moxa.mxuportapi", "Error: Can't parse the USB DeviceName.");
                } else if (matcher.groupCount() != 2) {
                    Log.e("com.moxa.mxuportapi", "Error: Can't parse the group of USB DeviceName.");
                } else {
                    this.busNumber = Integer.valueOf(matcher.group(1));
                    this.deviceAddress = Integer.valueOf(matcher.group(2));
                    // Zero in either number is treated as a parse failure and only logged;
                    // construction continues.
                    if (this.busNumber > 0 && this.deviceAddress > 0) {
                        final Integer busNumber = this.busNumber;
                        final Integer deviceAddress = this.deviceAddress;
                        String.format("%d%03d%02d", busNumber, deviceAddress, portIndex);
                    } else {
                        final StringBuilder sb2 = new StringBuilder(48 + deviceName.length());
                        sb2.append("Wrong DeviceName (");
                        sb2.append(this.busNumber);
                        sb2.append(", ");
                        sb2.append(this.deviceAddress);
                        sb2.append("is get from ");
                        sb2.append(deviceName);
                        Log.e("com.moxa.mxuportapi", sb2.toString());
                    }
                }
            } else {
                Log.e("com.moxa.mxuportapi", "Error: Can't get USB DeviceName.");
            }
            final String deviceName2 = device.getDeviceName();
            String.format("%s Port%d", deviceName2, portIndex);
            // The port is left in the closed state, which open() accepts.
            this.state = 3;
            // When firmware was sent, the constructor waits 500 ms and then throws, so the caller
            // receives no port object for that device; without a download it returns normally.
            if (bl) {
                try {
                    Thread.sleep(500L);
                } catch (final InterruptedException ex3) {
                }
                throw sneakyThrow(new SerialPortException(UsbSerialError.UsbNoPermission));
            }
            return;
        }
        super.open = false;
        throw sneakyThrow(new SerialPortException(UsbSerialError.UsbNoPermission));
    }

    @Override
    public final void close() {
        // The state changes to 7 before the monitor is taken, so read and write loops, which check
        // for 5 on each pass, stop even while another thread holds the monitor.
        this.state = 7;
        synchronized (this) {
            // controlRequest logs and returns -1 when the connection is null, so close() can run
            // on a port that was never opened; its result is not checked.
            this.controlRequest(64, 7, 0, 3, null);
            if (this.usbInterface != null) {
                if (this.connection != null) {
                    this.connection.releaseInterface(this.usbInterface);
                }
                this.usbInterface = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
            // Back to 3, so open() can be called again.
            this.state = 3;
        }
    }

    @Override
    public final void purge() throws SerialPortException {
        if (this.state != 5) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        // Values 128 and 0 are the pair that open() labels PURGE_INPUT and PURGE_OUTPUT; a failure
        // of the first skips the second.
        if (this.controlRequest(64, 11, 128, 3, null) < 0) {
            throw new SerialPortException(UsbSerialError.UsbRequestFailed);
        }
        if (this.controlRequest(64, 11, 0, 3, null) < 0) {
            throw new SerialPortException(UsbSerialError.UsbRequestFailed);
        }
    }

    @Override
    public final int getBaudRate() {
        if (this.state != 5) {
            throw sneakyThrow(new SerialPortException(UsbSerialError.PortIsNotOpened));
        }
        // Returns the cached value in portConfig without asking the device; a non-positive value
        // raises InvalidResource.
        if (this.portConfig.baudRate > 0) {
            return this.portConfig.baudRate;
        }
        throw sneakyThrow(new SerialPortException(UsbSerialError.InvalidResource));
    }

    @Override
    public final UsbDevice getDevice() {
        return this.device;
    }

    @Override
    public final int getDeviceId() {
        return this.device.getDeviceId();
    }

    @Override
    public final void open() throws SerialPortException {
        if (this.device == null) {
            throw new SerialPortException(UsbSerialError.UsbNotReady);
        }
        synchronized (this) {
            // The state check and the change to 4 happen under the monitor, so two concurrent
            // open() calls cannot both pass; 7 and any state other than 1 or 3 raise PortReopened.
            switch (this.state) {
                case 7: {
                    throw new SerialPortException(UsbSerialError.PortReopened);
                }
                case 1:
                case 3: {
                    this.state = 4;
                    break;
                }
                default: {
                    throw new SerialPortException(UsbSerialError.PortReopened);
                }
            }
        }
        // Reuses an existing connection, otherwise opens one; a null from openDevice means
        // UsbNotReady.
        if (this.connection == null && (this.connection = this.usbManager.openDevice(this.device)) == null) {
            throw new SerialPortException(UsbSerialError.UsbNotReady);
        }
        // A different interface count or a failed claim falls through to close() and
        // UsbEnumFailed, which also resets the state to 3.
        if (this.device.getInterfaceCount() == 1) {
            this.usbInterface = this.device.getInterface(0);
            if (this.connection.claimInterface(this.usbInterface, true)) {
                this.state = 4;
                this.usbInterface.getEndpoint(0);
                this.usbInterface.getEndpoint(1);
                this.usbInterface.getEndpoint(2);
                // The status poll thread starts before the configuration requests, and the 200 ms
                // sleep gives it time to run first.
                new StatusPollThread(this, 0).start();
                try {
                    Thread.sleep(200L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                try {
                    // The configuration sequence is sent twice in the same order; any negative
                    // result throws with the name of that step.
                    if (this.controlRequest(64, 5, 0, 3, (ByteBuffer) this.portConfig.buffer) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "SET_CONFIG failed");
                    }
                    if (this.controlRequest(64, 128, 0, 5, (ByteBuffer) this.writeData.buffer) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "WRITE_DATA failed");
                    }
                    if (this.controlRequest(64, 6, 137, 3, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "Can't open port");
                    }
                    if (this.controlRequest(64, 8, 0, 3, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "START_PORT failed");
                    }
                    if (this.controlRequest(64, 11, 128, 3, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "PURGE_INPUT failed");
                    }
                    if (this.controlRequest(64, 11, 0, 3, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "PURGE_OUTPUT failed");
                    }
                    // Request type 2 with request 1 targets endpoints 0x01 and 0x81 through the
                    // index, the steps the messages name CLEAR_FEATURE.
                    if (this.controlRequest(2, 1, 0, 1, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "CLEAR_FEATURE 0x01 failed");
                    }
                    if (this.controlRequest(2, 1, 0, 129, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "CLEAR_FEATURE 0x81 failed");
                    }
                    if (this.controlRequest(64, 5, 0, 3, (ByteBuffer) this.portConfig.buffer) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "SET_CONFIG failed");
                    }
                    if (this.controlRequest(64, 128, 0, 5, (ByteBuffer) this.writeData.buffer) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "WRITE_DATA failed");
                    }
                    if (this.controlRequest(64, 6, 137, 3, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "Can't open port 2");
                    }
                    if (this.controlRequest(64, 8, 0, 3, null) < 0) {
                        throw new SerialPortException(UsbSerialError.UsbRequestFailed, "START_PORT failed 2");
                    }
                    // Drops any bytes kept from a previous session.
                    this.readBuffer.position(0);
                }
                catch (Exception ex2) {
                    // Any failure closes the port, leaving state 3, and rethrows a
                    // SerialPortException unchanged; other exceptions become UsbRequestFailed.
                    try {
                        this.close();
                    }
                    catch (Exception ex3) {}
                    if (ex2 instanceof SerialPortException) {
                        throw (SerialPortException) ex2;
                    }
                    throw new SerialPortException(UsbSerialError.UsbRequestFailed);
                }
                // lineSettings is zeroed on each successful open, and the port reaches 5 only
                // after every request succeeded.
                this.lineSettings.baudRate = 0;
                this.lineSettings.dataBits = 0;
                this.lineSettings.parity = 0;
                this.lineSettings.stopBits = 0;
                this.state = 5;
                return;
            }
        }
        this.close();
        throw new SerialPortException(UsbSerialError.UsbEnumFailed);
    }

    /**
     * n is a timeout in milliseconds, not a length; it bounds each bulk transfer and the wait
     * without data. At most 128 bytes are returned per call, so when that much is available, an
     * array shorter than 128 makes ByteBuffer.put throw BufferOverflowException.
     */
    @Override
    public final int read(final byte[] array, final int n) throws SerialPortException {
        int i = 0;
        final ByteBuffer wrap = ByteBuffer.wrap(array);
        if (this.state != 5) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        if (this.usbInterface == null || this.connection == null) {
            Log.e("com.moxa.mxuportapi", "Error: USBConnection is disconnection @ read");
            throw new SerialPortException(UsbSerialError.UsbNotReady);
        }
        int n2 = 128;
        // Hand out bytes kept from an earlier transfer first.
        while (n2 != 0) {
            final int position = this.readBuffer.position();
            if (position <= 0) {
                break;
            }
            // If 200 bytes are stored, 128 are handed out and the remaining 72 move to the start,
            // leaving position 72.
            if (position <= n2) {
                wrap.put(this.readBuffer.array(), 0, position);
                n2 -= position;
                i += position;
                this.readBuffer.position(0);
            }
            else {
                final byte[] array2 = this.readBuffer.array();
                wrap.put(array2, 0, n2);
                this.readBuffer.position(0);
                this.readBuffer.put(array2, n2, position - n2);
                i += n2;
                n2 = 0;
            }
        }
        // Endpoint 0 of the claimed interface is the one read from.
        final UsbEndpoint endpoint = this.usbInterface.getEndpoint(0);
        final int maxPacketSize = endpoint.getMaxPacketSize();
        final byte[] packet = new byte[maxPacketSize];
        long n4 = 0L;
        // The loop also ends when close() changes the state away from 5.
        while (n2 != 0 && this.state == 5) {
            final int n3 = this.connection.bulkTransfer(endpoint, packet, maxPacketSize, n);
            if (n3 > 0) {
                if (n3 <= n2) {
                    wrap.put(packet, 0, n3);
                    n2 -= n3;
                    i += n3;
                }
                else {
                    // Bytes past the requested count are kept in readBuffer for the next read.
                    wrap.put(packet, 0, n2);
                    this.readBuffer.put(packet, n2, n3 - n2);
                    i += n2;
                    n2 = 0;
                }
                n4 = SystemClock.elapsedRealtime();
            }
            // The idle clock starts at zero, so in practice a transfer that returns nothing before
            // any data arrives ends the loop at once; once data has come, reading goes on until n
            // ms pass without more.
            if (n2 != 0 && n3 <= 0 && SystemClock.elapsedRealtime() - n4 >= (long) n) {
                break;
            }
        }
        return i;
    }

    @Override
    public final void setBaudRate(final int baudRate) {
        if (this.state != 5) {
            throw sneakyThrow(new SerialPortException(UsbSerialError.PortIsNotOpened));
        }
        // portConfig is updated before the request is sent, so a failed SET_CONFIG does not undo
        // the new rate.
        this.portConfig.setBaudRate(baudRate);
        if (this.controlRequest(64, 5, 0, 3, (ByteBuffer) this.portConfig.buffer) < 0) {
            throw sneakyThrow(new SerialPortException(UsbSerialError.UsbRequestFailed));
        }
    }

    @Override
    public final void setControlLines(final SerialStatus serialStatus) throws SerialPortException {
        if (this.state != 5) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        // The flag word at byte offset 2 of the config block is rebuilt bit by bit from
        // serialStatus.
        short n = ((ByteBuffer) this.portConfig.buffer).getShort(2);
        if ((serialStatus.lines & 0x1) != 0x0) {
            n |= 0x1;
        }
        else {
            n = (short)(n & -2);
        }
        if ((serialStatus.lines & 0x2) != 0x0) {
            n |= 0x20;
        }
        else {
            n = (short)(n & 0xFFFFFFDF);
        }
        if ((serialStatus.rts & 0x10) != 0x0) {
            n |= 0x800;
        }
        else {
            n = (short)(n & 0xFFFFF7FF);
        }
        if ((serialStatus.rts & 0x20) != 0x0) {
            n |= 0x10;
        }
        else {
            n = (short)(n & 0xFFFFFFEF);
        }
        if ((serialStatus.dtr & 0x8) != 0x0) {
            n |= 0x100;
        }
        else {
            n = (short)(n & 0xFFFFFEFF);
        }
        if ((serialStatus.dtr & 0x4) != 0x0) {
            n |= 0x40;
        }
        else {
            n = (short)(n & 0xFFFFFFBF);
        }
        final ByteBuffer b = (ByteBuffer) this.portConfig.buffer;
        // The word is sent only when it changed; for example, a stored 0x6000 with only lines bit
        // 0x1 set becomes 0x6001 and triggers one SET_CONFIG.
        if (n != b.getShort(2)) {
            this.portConfig.setFlags(n);
            if (this.controlRequest(64, 5, 0, 3, b) < 0) {
                throw new SerialPortException(UsbSerialError.UsbRequestFailed);
            }
        }
    }

    @Override
    public final void setLineConfig(final LineConfig lineConfig) throws SerialPortException {
        if (this.state != 5) {
            throw new SerialPortException(UsbSerialError.PortIsNotOpened);
        }
        short n = ((ByteBuffer) this.portConfig.buffer).getShort(2);
        final ByteBuffer b = (ByteBuffer) this.portConfig.buffer;
        b.get(5);
        b.get(4);
        b.get(6);
        // Every field is validated before any setter runs, so an invalid value leaves portConfig
        // unchanged.
        final int baudRate = lineConfig.baudRate;
        // Rates from 1 to 921600 are accepted; 0 or 921601 raise NotSupported.
        if (baudRate <= 0 || baudRate > 921600) {
            throw new SerialPortException(UsbSerialError.NotSupported);
        }
        final int parity;
        // Parity 0 clears flag bit 0x8; codes 1 and 2 set it and keep their own code.
        switch (lineConfig.parity) {
            case 0: {
                n = (short)(n & 0xFFFFFFF7);
                parity = 0;
                break;
            }
            case 1: {
                n |= 0x8;
                parity = 1;
                break;
            }
            case 2: {
                n |= 0x8;
                parity = 2;
                break;
            }
            default: {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
        }
        final int dataBits;
        // Data-bit codes 0 to 3 and stop-bit codes 0 to 2 pass through unchanged; anything else
        // raises InvalidParameter.
        switch (lineConfig.dataBits) {
            case 0: {
                dataBits = 0;
                break;
            }
            case 1: {
                dataBits = 1;
                break;
            }
            case 2: {
                dataBits = 2;
                break;
            }
            case 3: {
                dataBits = 3;
                break;
            }
            default: {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
        }
        final int stopBits;
        switch (lineConfig.stopBits) {
            case 0: {
                stopBits = 0;
                break;
            }
            case 1: {
                stopBits = 1;
                break;
            }
            case 2: {
                stopBits = 2;
                break;
            }
            default: {
                throw new SerialPortException(UsbSerialError.InvalidParameter);
            }
        }
        this.portConfig.setBaudRate(baudRate);
        this.portConfig.setParity((byte) parity);
        this.portConfig.setDataBits((byte) dataBits);
        this.portConfig.setStopBits((byte) stopBits);
        // When the flag word changed, the config block is sent here and again below, so that case
        // issues two SET_CONFIG requests.
        if (n != b.getShort(2)) {
            this.portConfig.setFlags(n);
            if (this.controlRequest(64, 5, 0, 3, b) < 0) {
                throw new SerialPortException(UsbSerialError.UsbRequestFailed);
            }
        }
        if (this.controlRequest(64, 5, 0, 3, b) < 0) {
            throw new SerialPortException(UsbSerialError.UsbRequestFailed);
        }
    }

    /**
     * n is the number of bytes taken from array; the return value is how many bytes the device
     * accepted.
     */
    @Override
    public final int write(final int n, final byte[] array) throws SerialPortException {
        synchronized (this.lock) {
            if (this.state != 5) {
                throw new SerialPortException(UsbSerialError.PortIsNotOpened);
            }
            if (this.usbInterface == null || this.connection == null) {
                Log.e("com.moxa.mxuportapi", "Error: USBConnection is disconnection @ write");
                throw new SerialPortException(UsbSerialError.UsbNotReady);
            }
            int n2 = n;
            int n3 = 0;
            long n4 = 0L;
            final UsbEndpoint endpoint = this.usbInterface.getEndpoint(1);
            // The state check on each pass lets close() stop a write in progress.
            while (n2 > 0) {
                if (this.state != 5) {
                    break;
                }
                // Each pass copies the unsent tail starting at n3, so a partial transfer resumes
                // exactly where it stopped.
                final byte[] copy = Arrays.copyOfRange(array, n3, n3 + n2);
                final int endpoint2 = this.connection.bulkTransfer(endpoint, copy, n2, 1100);
                if (endpoint2 > 0) {
                    n3 += endpoint2;
                    n2 -= endpoint2;
                    n4 = SystemClock.elapsedRealtime();
                }
                // As in read(), the idle clock starts at zero, so in practice a first transfer
                // that sends nothing returns 0 at once; after progress, writing gives up after
                // 1100 ms without more.
                if (n2 != 0 && endpoint2 <= 0 && SystemClock.elapsedRealtime() - n4 >= 1100L) {
                    return n3;
                }
            }
            return n3;
        }
    }

    /**
     * The parameters are the request type, request, value and index of a control transfer, plus an
     * optional data buffer; the result is the transferred length or -1.
     */
    public final int controlRequest(final int n, final int n2, final int n3, final int n4, final ByteBuffer byteBuffer) {
        String s;
        if (this.connection != null) {
            if (byteBuffer != null) {
                byteBuffer.position(0);
            }
            // Bit 0x80 of the request type is the USB direction bit; when it is clear, the whole
            // backing array of the buffer is sent regardless of its limit.
            if ((n & 0x80) == 0x0) {
                byte[] array;
                int n5;
                if (byteBuffer != null) {
                    array = byteBuffer.array();
                    n5 = array.length;
                }
                else {
                    n5 = 0;
                    array = null;
                }
                return this.connection.controlTransfer(n, n2, n3, n4, array, n5, 1000);
            }
            byte[] array2;
            int n6;
            if (byteBuffer != null) {
                // Device-to-host replies carry a 3-byte header, so the request asks for limit + 3
                // bytes; for example, a limit of 10 asks for 13.
                n6 = byteBuffer.limit() + 3;
                array2 = new byte[n6];
            }
            else {
                array2 = null;
                n6 = 0;
            }
            final int controlTransfer = this.connection.controlTransfer(n, n2, n3, n4, array2, n6, 1000);
            // A nonzero byte 2 in a reply longer than 3 bytes is logged as a hardware error and
            // yields -1.
            if (controlTransfer <= 3 || array2[2] == 0) {
                if (controlTransfer - 3 <= byteBuffer.limit()) {
                    // The payload after the header is copied into the buffer from position 0 only
                    // when it fits within the limit.
                    byteBuffer.put(Arrays.copyOfRange(array2, 3, controlTransfer));
                }
                return controlTransfer;
            }
            else {
                s = "Error: UPort11x0 hardware error.";
            }
        }
        else {
            s = "Error: USBConnection is disconnection @ FwCommand";
        }
        Log.e("com.moxa.mxuportapi", s);
        return -1;
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The RuntimeException return type lets callers write throw sneakyThrow(...), and T is
        // inferred as an unchecked type, so the checked exception passes without a throws clause.
        throw (T) thrown;
    }
}
