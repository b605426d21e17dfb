/*
 * Drives a multi-port USB serial adapter through Android's USB host API. Vendor control requests
 * configure the device and each port, bulk transfers on the interface's first endpoint carry
 * outgoing data, and read takes received bytes out of a per-port ring buffer. The constructor
 * checks permission, builds the port table and may download newer firmware, and every path that
 * returns from it releases the connection, so ports are then opened with openPort. The first
 * openPort reconnects and starts a read and a write UsbIoThread. closePort counts down, and the
 * last close calls shutdown, which stops both threads and releases the device.
 */
package app.data;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

import s5.ByteUtils;

public final class UsbSerialPort4 {
    public final UsbDevice usbDevice;
    public final UsbManager usbManager;
    /**
     * These are defaults used until openPort reads the max packet size of endpoint 0; write
     * derives its segment size and per-call limit from these two.
     */
    public int packetSize = 64;
    public int bufferSize = 256;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    /**
     * Both threads are created and started only by the first openPort that connects; shutdown
     * joins them and clears them.
     */
    public UsbIoThread readThread = null;
    public UsbIoThread writeThread = null;
    /**
     * shutdown raises this flag before joining the I/O threads, and openPort clears it just before
     * starting new ones; the threads are given this object, so they share it.
     */
    public boolean stopping = false;
    private final static String TAG = "com.moxa.mxuportapi";
    public int portCount = 0;
    //conduct multi-port usage thread-safe
    public final Object writeLock = new Object();
    /**
     * Guards connection and usbInterface in openConnection, releaseConnection and isConnected.
     */
    public final Object connectionLock = new Object();
    /**
     * Guards openCount, which is raised by every openPort and lowered by closePort or by a failed
     * first connect.
     */
    public final Object openCountLock = new Object();
    /**
     * One state entry per port, indexed by the port number that every per-port method takes.
     */
    public PortState[] ports = null;
    public int openCount = 0;

    @SuppressWarnings("unused")
    public UsbSerialPort4(UsbManager manager, UsbDevice device, int portNum) throws SerialPortException {
        this.usbManager = manager;
        this.usbDevice = device;
        // Permission is checked before anything touches the device, so a missing grant fails at
        // once with UsbNoPermission.
        if(!usbManager.hasPermission(usbDevice)) {
            throw new SerialPortException(UsbSerialError.UsbNoPermission);
        }
        ports = new PortState[portNum];
        for(int portIndex = 0; portIndex < portNum; portIndex++) {
            ports[portIndex] = new PortState();
        }
        portCount = portNum;

        // openConnection returns false here only when interface 0 cannot be claimed, and that is
        // reported as UsbNotReady.
        if(!openConnection()) {
            throw new SerialPortException(UsbSerialError.UsbNotReady, "Can't acquire usb interface @ " + ByteUtils.callSite());
        }
        //---------- read string desc. for debug only.
        try {
            byte[] buf = new byte[1024];
            int len;
            String str;
            // A string descriptor begins with a length byte and a type byte, so the text is
            // decoded from offset 2 as UTF-16LE.
            len = connection.controlTransfer(0x80,	//bRequestType
                    0x06, 	//bRequest
                    0x0301,//wValue
                    0x0409, //wIndex
                    buf, 	//data buffer
                    1024, 	//data len
                    2000);	//timeout
            if(len > 0){
                str = new String(buf, 2, len-2,"UTF-16LE");
            }
            len = connection.controlTransfer(0x80, 0x06, 0x0302, 0x0409, buf, 1024, 2000);
            if(len > 0) {
                str = new String(buf, 2, len-2,"UTF-16LE");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //check if device need firmware
        if(vendorCommand(64, 36, 0, 0, null) < 0) {
            vendorCommand(64, 35, 0, 0, null);
            releaseConnection();
            throw new SerialPortException(UsbSerialError.UsbRequestFailed, "Can't query firmware config. Device is reseting");
        }
        //get device info rom usb descriptor.
        final int product_id = usbDevice.getProductId();

        //get current firmware version, as the reference for later comparison.
        ByteBuffer tmp_buffer = ByteBuffer.allocate(4);
        // Direction 0xC0 has bit 0x80 set, so vendorCommand copies the reply into tmp_buffer; a
        // failure ends construction with the connection released.
        if(vendorCommand(0xC0, 0x81, 0, 0, tmp_buffer) < 0) {
            Log.e(TAG, "Error: Failed to get verion in downloading firmware");
            releaseConnection();
            return;
        }

        //current firmware version.
        final long version = ((tmp_buffer.get(0) & 0xFF) * 65536 + (tmp_buffer.get(1) & 0xFF) * 256 + (tmp_buffer.get(2) & 0xFF));

        // Only the first model whose product id matches is handled, and every branch inside it
        // releases the connection and returns; a device with no matching model reaches the release
        // below.
        for(MoxaModel product : MoxaModel.values()){
            final int id = product.getProductId();
            final int vid = product.getVendorId();
            if (id == product_id){
                // Reference the firmware according to product info.
                final long fwSize = MoxaModel.getFirmwareSize(vid, id);
                // The size from the model table is used both to build the image and as the total
                // download length.
                final ByteArrayBuffer fw = MoxaModel.buildFirmware(vid, id, (int)fwSize);

                //formating firmware to align 64 bytes.
                if(fw == null) {
                    releaseConnection();
                    return;
                }

                //firmware data
                byte[] data = fw.buffer();
                //compute firmware version.
                final long fw_version = ((data[32] & 0xFF) * 65536 + (data[36] & 0xFF) * 256 + (data[40] & 0xFF));

                //Starting firmware download.
                if(fw_version <= version){
                    // The image version is built like the device version, as a big-endian number
                    // from bytes 32, 36 and 40; an image that is not strictly newer is not sent.
                    releaseConnection();
                    return;
                }

                //Send RQ_VENDOR_START_FW_DOWN to device for start donwload firmware
                if(vendorCommand(0x40, 0x0C, 0, 0, null) < 0) {
                    Log.e(TAG, "Error: Failed to call RQ_VENDOR_START_FW_DOWN");
                    releaseConnection();
                    return;
                }

                //send firmware
                long offset = 0;
                // The image goes out in slices of at most 64 bytes: a 150-byte image is sent as
                // 64, 64 and 22, with offset moving 0, 64, 128, 150.
                for(;;) {
                    long size = fwSize - offset;
                    if (size > 64) {
                        size = 64;
                    }

                    long last = offset + size;
                    // Each slice gets a fresh buffer whose array is exactly the slice, because
                    // vendorCommand sends the whole backing array.
                    if (vendorCommand(0x40, 0x20, 0, 0, ByteBuffer.wrap(Arrays.copyOfRange(data,(int)offset,(int)last))) < 0) {
                        Log.e(TAG, "Error: Failed to call RQ_VENDOR_FW_DATA");
                        releaseConnection();
                        return;
                    }

                    try {
                        // The device gets a 1 ms pause after each slice and a 1 s pause after the
                        // last one; an interrupt only shortens the pause.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {

                    }

                    offset = last;
                    if (offset >= fwSize) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        break;
                    }
                }

                //Send RQ_VENDOR_STOP_FW_DOWN to device to stop download firmware.
                if(vendorCommand(0x40, 0x0D, 0,0,null) < 0) {
                    Log.e(TAG, "Error: Failed to call RQ_VENDOR_STOP_FW_DOWN");
                    releaseConnection();
                    return;
                }
                // One more second passes after RQ_VENDOR_STOP_FW_DOWN before the device is asked
                // whether the firmware is ready.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                //Send RQ_VENDOR_QUERY_FW_READY to device to make sure firmware is down
                if (vendorCommand(0x40, 0x0E, 0, 0, null) < 0) {
                    Log.e(TAG, "Error: Failed to call RQ_VENDOR_QUERY_FW_READY");
                    releaseConnection();
                    return;
                }

                // query the firmware version again
                if (vendorCommand(0xC0, 0x81, 0, 0, tmp_buffer) < 0) {
                    Log.e(TAG, "Error: Failed to get verion in downloading firmware");
                    releaseConnection();
                    return;
                }
                tmp_buffer.get(0);
                tmp_buffer.get(1);
                tmp_buffer.get(2);

                // After a download the connection is released as on every other path, and openPort
                // reconnects later.
                releaseConnection();
                return;
            }
        }
        // Reached when no model matches the product id.
        releaseConnection();
    }

    // returns the transferred length, or a negative value on failure
    public int vendorCommand(int direction,	//bit 0x80 clear: to device; set: to host (with receivedBuffer)
                              int requestValue,
                              int value,
                              int index,
                              ByteBuffer receivedBuffer) {
        // Without a connection every request fails with -1 and the device is not touched.
        if(connection == null) {
            Log.e(TAG, "Error: USBConnection is disconnection @ FwCommand");
            return -1;
        }
        // For requests with data the buffer must be array-backed, and its whole backing array is
        // the data whatever its position or limit. A 4-byte allocate always sends, or asks for, 4
        // bytes.
        byte[] buffer_array = null;
        int length = 0;
        if(receivedBuffer != null) {
            // The position is reset so the reply copy below starts at index 0.
            receivedBuffer.position(0);
            buffer_array = receivedBuffer.array();
            length = buffer_array.length;
        }
        int tag = direction & 0x80;
        if(tag == 0) {
            // Host-to-device requests return the controller's result unchanged, with a 1000 ms
            // timeout.
            return connection.controlTransfer(direction, requestValue, value, index,
                    buffer_array, length,
                    1000);
        }else {
            int len = connection.controlTransfer(direction, requestValue, value, index,
                    buffer_array, length,
                    1000);
            if(len < 0) {
                Log.e(TAG, "Error: UPort12x0 hardware error.");
                return len;
            }
            // Only the len bytes actually received are written back from position 0; bytes past
            // them keep their earlier values.
            receivedBuffer.put(Arrays.copyOf(buffer_array, len));
            return len;
        }
    }

    public boolean openConnection() throws SerialPortException {
        synchronized (connectionLock) {
            // An existing connection is left untouched and reported as false.
            if(connection != null)
                return false;
            // A null from openDevice throws. A failed interface claim instead closes the
            // half-opened connection and returns false, so the state is again "not connected".
            connection = usbManager.openDevice(usbDevice);
            if(connection == null) {
                throw new SerialPortException(UsbSerialError.UsbNoPermission);
            }
            usbInterface = usbDevice.getInterface(0);
            // Passing force as true lets the claim detach a kernel driver bound to interface 0.
            if(!connection.claimInterface(usbInterface, true)) {
                connection.close();
                connection = null;
                usbInterface = null;
                return false;
            }
            return true;
        }
    }

    public boolean closePort(int port_index) {
        boolean result = false;
        // The port is marked closed and both signals are set before any request, so its state is
        // closed even when the requests below fail.
        ports[port_index].open = false;
        ports[port_index].readSignal.set();
        ports[port_index].writeSignal.set();
        //1.   Send RQ_VENDOR_SET_OPEN as 0 to close corresponding device
        if(vendorCommand(64,0x0008,0,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_OPEN 0");
            return releaseOpenCount();
        }

	    //2. Send RQ_VENDOR_SET_XONXOFF to control flow with corresponding device
        if(vendorCommand(64,0x0006,0,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_XONXOFF");
            return releaseOpenCount();
        }

        // The last close, with the count at zero or below, stops the I/O threads and releases the
        // connection.
        if(decrementOpenCount() <= 0) {
            //no any open port. close usb connection.
            shutdown();
        }
        result = true;
        return result;
    }

    /**
     * Returns the new count; callers treat zero or less as "no port remains open".
     */
    public int decrementOpenCount() {
        synchronized (openCountLock) {
            return --openCount;
        }
    }

    /**
     * closePort's failure path lowers the count exactly as on success, but returns false.
     */
    private boolean releaseOpenCount() {
        if(decrementOpenCount() <= 0) {
            shutdown();
        }
        return false;
    }

    public boolean isConnected() {
        synchronized (connectionLock) {
            return (connection != null);
        }
    }

    public boolean openPort(int port_index) {
        int result;
        // The increment happens under openCountLock, so when no port is open exactly one caller
        // sees 1. Only that caller connects and starts the threads, and later callers just
        // configure their port.
        synchronized (openCountLock) {
            result = ++openCount;
        }
        if(result == 1) {
            result = 0;
            // If the connection is already up when the count is 1, result stays 0, and the branch
            // below shuts it down and fails.
            if(!isConnected()) {
                boolean connected = false;
                try {
                    connected = openConnection();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
                if(connected) {
                    readThread = new UsbIoThread(this, 0);
                    writeThread = new UsbIoThread(this, 1);

                    // stopping is cleared before start, so the new threads do not see the value
                    // left by an earlier shutdown.
                    stopping = false;
                    readThread.start();
                    writeThread.start();
                    result = 1;
                }
            }
            if(result == 0) {
                // On failure the threads and connection are torn down and the increment is undone,
                // so the next openPort again sees a count of 1.
                shutdown();
                decrementOpenCount();
                Log.e(TAG, "Error: Failed to connect to usb @ " + ByteUtils.callSite());
                return false;
            }
        }


	/*Call vendorCommand for some vendor command format. */
        //1.   Send RQ_VENDOR_SET_FIFO_DISABLE.
        if(vendorCommand(64,15,0,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_FIFO_DISABLE");
            return false;
        }

        //2.Send RQ_VENDOR_SET_HIGH_PERFOR.
        if(vendorCommand(64,17,0,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_HIGH_PERFOR");
            return false;
        }

        //3.   Send RQ_VENDOR_SET_INTERFACE.
        if(vendorCommand(64,16,0,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_INTERFACE");
            return false;
        }

        //4.   Send RQ_VENDOR_SET_OPEN and RQ_VENDOR_SET_RXTX0 with corresponding device, value 1 to open corresponding device
        if(vendorCommand(64,0x0008,1,port_index,null) < 0 || vendorCommand(64,7,1,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_OPEN 1");
            return false;
        }
        // flowOpen is set after request 7 with value 1 succeeds; read later uses this flag to
        // decide whether to send that request again.
        ports[port_index].flowOpen = true;

        //5. Send RQ_VENDOR_SET_LINE with corresponding device (suggest value: databit=8, parity=none, stopbit=1)
        ByteBuffer tmp_buffer = ByteBuffer.allocate(4);
        // vendorCommand sends the whole 4-byte array, so the bytes 8, 0, 0, 0 make up the line
        // setting.
        tmp_buffer.put((byte)8);
        tmp_buffer.put((byte)0);
        tmp_buffer.put((byte)0);
        tmp_buffer.put((byte)0);
        if(vendorCommand(64, 2,0, port_index, tmp_buffer) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_LINE");
            return false;
        }

        //6. Send RQ_VENDOR_SET_RTS with corresponding device, value 1 (rts on)
        if(vendorCommand(64,4,1,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_RTS");
            return false;
        }

        //7. Send RQ_VENDOR_SET_DTR with corresponding device in, value 1 (dtr on)
        if(vendorCommand(64,5,1,port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_DTR");
            return false;
        }

        //Send RQ_VENDOR_SET_XONXOFF with corresponding device
        if(vendorCommand(64,0x0006,0, port_index, null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_XONXOFF");
            return false;
        }

        //2. Send RQ_VENDOR_SET_XONXOFF with corresponding device, buffer[0] should be the value "17", buffer[1] should be the value "19" mean adjust flow control
        tmp_buffer = ByteBuffer.allocate(2);
        // 17 and 19 are the ASCII XON and XOFF characters.
        tmp_buffer.put((byte)17);
        tmp_buffer.put((byte)19);
        if(vendorCommand(64,0x0003,0, port_index, tmp_buffer) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_XONXOFF");
            return false;
        }

        //3. Send RQ_VENDOR_SET_BAUD with corresponding device
        final int baud = 38400;
        tmp_buffer = ByteBuffer.allocate(4);
        tmp_buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order puts 38400 (0x9600) on the wire as 00 96 00 00.
        tmp_buffer.putInt(baud);
        if(vendorCommand(64,1,0, port_index, tmp_buffer) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_BAUD");
            return false;
        }

        //4. Send RQ_VENDOR_CLEAR with corresponding device, value 4 (clear buffer)
        if(vendorCommand(64, 9,4, port_index,null) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_BAUD");
            return false;
        }

        //5. Send RQ_VENDOR_CLEAR with corresponding device, value 8 (clear buffer)
        if((vendorCommand(64, 9,8, port_index,null) < 0)) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_BAUD");
            return false;
        }

        // write sends on endpoint 0 of interface 0. When that endpoint is OUT, its max packet size
        // replaces packetSize and sets bufferSize: 512 gives 4096, and 64 gives 256.
        UsbEndpoint usbEndpoint = usbInterface.getEndpoint(0);
        if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            packetSize = usbEndpoint.getMaxPacketSize();
            bufferSize = (packetSize > 64) ? 4096 : 256;
        }
        // The ring indices and the errorStatus line fields are zeroed only after every request has
        // succeeded, so a failed open leaves the port's old state.
        PortState currentPort = ports[port_index];
        currentPort.open = true;
        currentPort.readSignal.reset();
        currentPort.readIndex = 0;
        currentPort.writeIndex = 0;
        currentPort.errorStatus.baudRate = 0;
        currentPort.errorStatus.dataBits = 0;
        currentPort.errorStatus.parity = 0;
        currentPort.errorStatus.stopBits = 0;
        return true;
    }

    public int read(int port_index, int length, byte[] buffer) {
        final PortState curPort = ports[port_index];
        // The port lock keeps the ring indices consistent while bytes are taken out.
        synchronized (curPort.lock) {
            //read port_index data

            int rxLength = curPort.getAvailable();
            // The request is cut to what is buffered. The caller's array must hold at least that
            // many bytes, because ByteBuffer.put throws on overflow.
            if(length > rxLength) length = rxLength;
            ByteBuffer externalBuffer = ByteBuffer.wrap(buffer);

            if(length == 0) return 0;
            int returnSize = 0;
            int tailBlock;
            // The data lies in one run when the write index is ahead; otherwise it wraps past the
            // end of the 4096-byte ring.
            if(curPort.writeIndex > curPort.readIndex) {
                externalBuffer.put(Arrays.copyOfRange(curPort.buffer, curPort.readIndex, curPort.readIndex + length));
                curPort.readIndex += length;
                returnSize += length;
            }else {
                // In the wrapped case the tail up to 4096 is copied first, then the rest from 0.
                // With readIndex 4000 and 196 bytes wanted, 96 come from the tail and 100 from the
                // start, ending at readIndex 100.
                tailBlock = 4096 - curPort.readIndex;
                if(length < tailBlock) tailBlock = length;
                externalBuffer.put(Arrays.copyOfRange(curPort.buffer, curPort.readIndex, curPort.readIndex + tailBlock));
                curPort.readIndex += tailBlock;
                returnSize += tailBlock;
                length -= tailBlock;
                if(curPort.readIndex == 4096) curPort.readIndex = 0;
                if(length > 0) {
                    externalBuffer.put(Arrays.copyOfRange(curPort.buffer, 0, length));
                    curPort.readIndex += length;
                    returnSize += length;
                }
            }

            // When reception is marked off, request 7 with value 1 re-enables it once at most 1365
            // bytes remain buffered. Without a connection only a warning is logged and flowOpen
            // stays false, so a later read tries again.
            if(!curPort.flowOpen) {
                if(curPort.getAvailable() <= 1365) {
                    if(isConnected()) {
                        vendorCommand(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 7, 1, port_index, null);
                        curPort.flowOpen = true;
                    }else {
                        Log.w(TAG, "Usb connection is lost @ " + ByteUtils.callSite());
                    }
                }
            }
            // readSignal is reset once the ring has been emptied.
            if(curPort.getAvailable() == 0)
                curPort.readSignal.reset();
            return returnSize;
        }
    }

    public void releaseConnection() {
        synchronized (connectionLock) {
            // The interface is released before the connection is closed, because releasing goes
            // through the open connection. Each field is nulled, so a second call does nothing.
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
    }

    /**
     * Sends the same RQ_VENDOR_SET_BAUD request openPort uses, with the rate as 4 little-endian
     * bytes; a failure throws UsbRequestFailed instead of returning a flag.
     */
    public void setBaudRate(int port_index, int rate) throws SerialPortException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(rate);
        if(vendorCommand(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                1,
                0,
                port_index,
                buffer
        ) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_BAUD");
            throw new SerialPortException(UsbSerialError.UsbRequestFailed, "Failed to set baud @ " + ByteUtils.callSite());
        }
    }

    /**
     * rts is passed unchanged as wValue; openPort uses 1 to turn RTS on.
     */
    public void setRts(int port_index, int rts) throws SerialPortException {
        if(vendorCommand(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                4,
                rts,
                port_index,
                null
        ) < 0) {
            Log.e(TAG, "Error: Failed to call RQ_VENDOR_SET_RTS");
            throw new SerialPortException(UsbSerialError.UsbRequestFailed, "Failed to set RTS");
        }
    }

    public void shutdown() {
        // stopping is raised before the joins. The write thread is waited on for at most 3 s and
        // the read thread for at most 2 s, and each reference is dropped whether or not its thread
        // ended.
        stopping = true;

        if(writeThread != null) {
            try {
                writeThread.join(3000);
            } catch (InterruptedException e) {
            }
            writeThread = null;
        }

        if(readThread != null) {
            try {
                readThread.join(2000);
            } catch (InterruptedException e) {

            }
            readThread = null;
        }
        // The connection is released last, after the threads have had their chance to end.
        releaseConnection();
    }

    public int write(int portIndex, byte[] data, int len, boolean waitAck) {
        // Each packet carries a 4-byte header. With packetSize 64 a segment holds 60 bytes and one
        // call sends at most 256 / 64 * 60 = 240 bytes; with 512 the figures are 508 and 4064.
        int dataUnitSize = packetSize - 4;
        int tailBlockSize = bufferSize / packetSize * dataUnitSize;
        byte[] header = new byte[4];
        byte[] dataUnit = new byte[dataUnitSize];
        int index = 0;

        final PortState curPort = ports[portIndex];
        // Without a connection nothing is sent and -1 is returned.
        if(!isConnected()) {
            Log.e(TAG, "Error: USBConnection is disconnection @ write");
            return -1;
        }
        UsbEndpoint usbEndpoint = usbInterface.getEndpoint(0);
        synchronized (writeLock) {
            // Longer data is cut here, and the return value tells the caller how much was taken.
            // For example, 130 bytes with 60-byte segments become three segments of 60, 60 and 10.
            if(len > tailBlockSize) len = tailBlockSize;
            int totalLen = 0;
            int totalSegLen = len / dataUnitSize;
            if((len % dataUnitSize) != 0) totalSegLen += 1;
            // Segments are packed back to back, not padded to packetSize, so the buffer may have
            // spare room at the end.
            ByteBuffer buf = ByteBuffer.allocate(packetSize * totalSegLen);
            // each segment: 2-byte port index and 2-byte payload length (big-endian), then the payload
            for(int i = 0; i < totalSegLen - 1; i++) {
                header[1] = (byte)(portIndex & 0xFF);
                header[0] = (byte)((portIndex >> 8) & 0xFF);
                header[3] = (byte)(dataUnitSize & 0xFF);
                header[2] = (byte)((dataUnitSize >> 8) & 0xFF);
                buf.put(header);
                index += 4;
                buf.put(Arrays.copyOfRange(data, i * dataUnitSize, (i + 1) * dataUnitSize));
                totalLen += dataUnitSize;

            }
            // l is the payload already placed by the full segments; the rest goes into the last
            // segment, whose header may carry the acknowledgement bit.
            int l = dataUnitSize * (totalSegLen - 1);
            int tailLen = len - l;
            header[1] = (byte)(portIndex & 0xFF);
            header[0] = (byte)((portIndex >> 8)& 0xFF);
            if(waitAck) {
                // high bit of the last segment asks the device for an acknowledgement
                header[0] |= 0x80;
                curPort.writeSignal.reset();
            }
            header[3] = (byte)(tailLen & 0xFF);
            header[2] = (byte)((tailLen >> 8) & 0xFF);


            buf.put(header);
            index += 4;
            buf.put(Arrays.copyOfRange(data, l, l + tailLen));

            // index counts 4 header bytes per segment, so the transfer length is payload plus
            // headers: 130 + 12 = 142 bytes, with a 1100 ms timeout.
            if(connection.bulkTransfer(usbEndpoint, buf.array(), len + index, 1100) < 0) {
                Log.e(TAG, "Error: bulk transfer error @ write");
                return -1;
            }
            // Returns the payload bytes sent, which equals len after the cut above.
            return totalLen + tailLen;
        }
    }
}
