package app.terminal;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import androidx.lifecycle.MutableLiveData;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;

import app.codec.FrameCodec;
import app.data.LineConfig;
import app.data.MoxaModel;
import app.data.SerialPort;
import app.data.SerialPortException;
import app.data.UsbSerialPort2;
import app.data.UsbSerialPort3;
import app.data.UsbSerialPort4;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;
import io.modbus.CrcUtils;

import net.wimpi.modbus.msg.ModbusMessage;

/**
 * USB serial session of the terminal and the pollers, for one device path at a time. FTDI-type
 * devices (any device the usb-serial driver serves) open as serialPort; MOXA UPort devices (vendor
 * 4362) open through the app/data driver layer as moxaPort. A reader thread collects what arrives
 * in rxBuffer; an exchange clears it, writes a Modbus RTU frame and waits for a reply whose CRC
 * checks out. Bytes that arrive outside an exchange are posted to receivedData as hex.
 */
public final class UsbSerialManager {
    public static final int MOXA_VENDOR_ID = 4362;
    // the FTDI-type port opened last, for the terminal's control lines
    public static UsbSerialPort activePort = null;

    public final Context context;
    public final Handler handler;
    public final UsbManager usbManager;
    // serial settings in usb-serial units: data bits 5 to 8, stop bits 1 or 2, parity 0 to 4
    public int deviceId, portNumber, baudRate = 9600, dataBits = 8, parity = 0, stopBits = 1;
    public MutableLiveData<String> receivedData = null;
    public UsbSerialDriver driver = null;
    public UsbDeviceConnection connection = null;
    public UsbSerialPort serialPort = null;
    public UsbSerialPort2 moxaPort = null;
    public String devicePath = "";
    public volatile boolean connected = false;
    // 5 connected, 6 not connected
    public int connectionState = 6;
    public final byte[] rxBuffer = new byte[512];
    public int rxLength = 0;
    public volatile boolean exchanging = false;
    // the round-trip time of the last exchange in ms
    public long lastTime = 0L;
    public Thread readerThread = null;

    public UsbSerialManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Finds the attached device with this path. For a device that is not a MOXA, driver becomes
     * its usb-serial driver, or null when none serves it.
     */
    public final UsbDevice getUsbDevice(String path) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceName().equals(path)) {
                if (device.getVendorId() != MOXA_VENDOR_ID) {
                    driver = probe(device);
                }
                return device;
            }
        }
        return null;
    }

    /**
     * The default drivers first, then vendor 5840, product 2174 as CDC-ACM, as the monitor's port
     * list does.
     */
    public static UsbSerialDriver probe(UsbDevice device) {
        UsbSerialDriver found = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (found == null) {
            ProbeTable table = new ProbeTable();
            table.addProduct(5840, 2174, CdcAcmSerialDriver.class);
            found = new UsbSerialProber(table).probeDevice(device);
        }
        return found;
    }

    public final boolean hasUsbPermission(String path) {
        UsbDevice device = getUsbDevice(path);
        return device != null && usbManager.hasPermission(device);
    }

    /**
     * Opens the device once and keeps the connection for openSerialPort. Null without the device
     * or its permission.
     */
    public final UsbDeviceConnection openConnection(String path) {
        if (connection != null && path.equals(devicePath)) {
            return connection;
        }
        if (!hasUsbPermission(path)) {
            return null;
        }
        if (connection != null) {
            connection.close();
        }
        connection = usbManager.openDevice(getUsbDevice(path));
        devicePath = path;
        return connection;
    }

    /**
     * Opens port portNumber of the device with the serial settings and starts the reader. A port
     * already open on this path is kept. False when the device, its driver, the port or the
     * permission is missing or the port refuses to open. Connects that overlap (the Sonic poller
     * starts one per device in its first cycle) take turns, so a later one finds the port open.
     */
    public final synchronized boolean openSerialPort(String path) {
        if (connected && path.equals(devicePath)) {
            return true;
        }
        closePorts();
        UsbDevice device = getUsbDevice(path);
        if (device == null) {
            return false;
        }
        if (device.getVendorId() == MOXA_VENDOR_ID) {
            if (!openMoxaPort(device)) {
                return false;
            }
        } else {
            if (driver == null || portNumber >= driver.getPorts().size() || openConnection(path) == null) {
                return false;
            }
            UsbSerialPort port = driver.getPorts().get(portNumber);
            try {
                port.open(connection);
                port.setParameters(baudRate, dataBits, stopBits, parity);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    port.close();
                } catch (Exception ignored) {
                }
                connection.close();
                connection = null;
                return false;
            }
            serialPort = port;
            activePort = port;
        }
        devicePath = path;
        connected = true;
        connectionState = 5;
        readerThread = new Thread(this::readPort, "UsbSerialReader");
        readerThread.start();
        return true;
    }

    /**
     * Single-port models (11x0) go through UsbSerialPort3, whose constructor first loads the
     * firmware into the device and then throws, as the device restarts; a later call opens it.
     * Multiport models go through UsbSerialPort4 and one SerialPort.
     */
    public final boolean openMoxaPort(UsbDevice device) {
        MoxaModel model = null;
        for (MoxaModel moxaModel : MoxaModel.values()) {
            if (moxaModel.getProductId() == device.getProductId()) {
                model = moxaModel;
                break;
            }
        }
        if (model == null) {
            return false;
        }
        // The model name gives the port count: Mxu1410 has 4, Mxu1610_16 has 16.
        String name = model.name();
        int ports = name.indexOf('_') > 0 ? Integer.parseInt(name.substring(name.indexOf('_') + 1)) : name.charAt(4) - '0';
        LineConfig lineConfig = new LineConfig(0);
        lineConfig.baudRate = baudRate;
        lineConfig.dataBits = dataBits - 5;
        lineConfig.parity = parity;
        lineConfig.stopBits = stopBits == UsbSerialPort.STOPBITS_2 ? 2 : 0;
        UsbSerialPort2 port = null;
        try {
            if (ports == 1) {
                port = new UsbSerialPort3(usbManager, device, portNumber);
            } else {
                port = new SerialPort(new UsbSerialPort4(usbManager, device, ports), portNumber);
            }
            port.open();
            port.setLineConfig(lineConfig);
        } catch (Exception e) {
            e.printStackTrace();
            if (port != null) {
                try {
                    port.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
        moxaPort = port;
        return true;
    }

    // Stops the reader and closes whichever port is open.
    public final void closePorts() {
        connected = false;
        connectionState = 6;
        Thread reader = readerThread;
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        readerThread = null;
        try {
            if (serialPort != null) {
                serialPort.close();
                connection = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activePort == serialPort) {
            activePort = null;
        }
        serialPort = null;
        try {
            if (moxaPort != null) {
                moxaPort.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        moxaPort = null;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public final boolean isConnected(SerialChipType type) {
        if (type == SerialChipType.FTDI) {
            return connected && serialPort != null;
        }
        if (type == SerialChipType.MOXA) {
            return connected && moxaPort != null;
        }
        return connected;
    }

    public final int readBytes(byte[] buffer, int timeout) throws IOException, SerialPortException {
        if (serialPort != null) {
            return serialPort.read(buffer, timeout);
        }
        return moxaPort.read(buffer, timeout);
    }

    public final void writeBytes(byte[] data) throws IOException, SerialPortException {
        if (serialPort != null) {
            serialPort.write(data, 1000);
        } else if (moxaPort.write(data.length, data) < data.length) {
            throw new IOException("write timed out");
        }
    }

    // The reader thread's loop; a read error ends the session.
    public final void readPort() {
        byte[] buffer = new byte[128];
        while (connected) {
            int count;
            try {
                count = readBytes(buffer, 200);
            } catch (Exception e) {
                e.printStackTrace();
                connected = false;
                connectionState = 6;
                break;
            }
            if (count <= 0) {
                continue;
            }
            synchronized (rxBuffer) {
                int room = Math.min(count, rxBuffer.length - rxLength);
                System.arraycopy(buffer, 0, rxBuffer, rxLength, room);
                rxLength += room;
            }
            if (!exchanging && receivedData != null) {
                receivedData.postValue(AnalyticsLogger.toHexString(Arrays.copyOf(buffer, count)));
            }
        }
    }

    /**
     * Writes the frame and waits up to timeoutMs for a reply of at least 5 bytes whose CRC checks
     * out. Returns what arrived, complete or not, or null when nothing did.
     */
    public final byte[] exchange(byte[] frame, int timeoutMs) {
        if (!connected) {
            return null;
        }
        exchanging = true;
        try {
            synchronized (rxBuffer) {
                rxLength = 0;
            }
            lastTime = System.currentTimeMillis();
            writeBytes(frame);
            while (System.currentTimeMillis() - lastTime < timeoutMs) {
                synchronized (rxBuffer) {
                    if (rxLength >= 5) {
                        // A CRC run over a whole valid frame, CRC included, yields zero.
                        int[] crc = CrcUtils.calculateCrc(rxLength, rxBuffer);
                        if (crc[0] == 0 && crc[1] == 0) {
                            break;
                        }
                    }
                }
                Thread.sleep(5L);
            }
            lastTime = System.currentTimeMillis() - lastTime;
            synchronized (rxBuffer) {
                return rxLength > 0 ? Arrays.copyOf(rxBuffer, rxLength) : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastTime = System.currentTimeMillis() - lastTime;
            return null;
        } finally {
            exchanging = false;
        }
    }

    /**
     * The terminal's request: the text and slave id become a read request, sent with a 3000 ms
     * timeout. The result reads: request hex, reply hex, round-trip ms, then the decoded reply.
     * The port for path is opened first when another or none is open.
     */
    public final String sendRequest(String text, int slaveId, SerialChipType type, String path) {
        try {
            if (!connected || !path.equals(devicePath)) {
                openSerialPort(path);
            }
            RegisterDevice conf = AnalyticsLogger.createRegisterDevice(text, slaveId, 7, type);
            byte[] request = FrameCodec.buildRequest(conf);
            if (request == null || request.length <= 0) {
                return "";
            }
            String requestHex = AnalyticsLogger.toHexString(request) + "\n";
            byte[] reply = exchange(request, 3000);
            String replyHex = "";
            String decoded = "";
            if (reply != null) {
                replyHex = AnalyticsLogger.toHexString(reply) + "\n";
                decoded = FrameCodec.decodeResponse(reply, conf, null);
            }
            return requestHex + replyHex + lastTime + "ms " + decoded;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The pollers' request for a point. "" when nothing is built or nothing arrives (the point is
     * then paused), or when updateRetryCount reports a retry; else the decoded reply.
     */
    public final String exchangeFrame(int timeoutMs, RegisterDevice device) {
        try {
            byte[] request = FrameCodec.buildRequest(device);
            if (request == null || request.length <= 0) {
                return "";
            }
            byte[] reply = exchange(request, timeoutMs);
            if (reply == null) {
                device.setPaused(true);
                return "";
            }
            device.touchTimestamps();
            device.setPaused(false);
            ModbusMessage message = null;
            try {
                message = AnalyticsLogger.parseResponse(device.connectionState, reply.length, reply);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (device.updateRetryCount(message) > 0) {
                return "";
            }
            return FrameCodec.decodeResponse(reply, device, message);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public final boolean checkOpen(RegisterDevice device) {
        return connected && device.host.equals(devicePath);
    }

    public final boolean hasPermissionFor(RegisterDevice device) {
        return hasUsbPermission(device.host);
    }

    /**
     * Opens the point's device with its serial settings on a ConnectThread, which reports the
     * outcome through the handler.
     */
    public final void connectDevice(RegisterDevice device) {
        baudRate = device.getBaudRate();
        dataBits = device.getDataBits();
        parity = device.getParity();
        stopBits = device.getStopBits();
        new ConnectThread(this, device.host).start();
    }

    /**
     * The index of the device at path, or -1; with open set, also opens its port and gives -1 if
     * that fails.
     */
    public static int pingDevice(UsbSerialManager manager, String path, boolean open) {
        int index = manager.findDeviceIndex(SerialChipType.MAX, path);
        if (index < 0 || !open) {
            return index;
        }
        return manager.openSerialPort(path) ? index : -1;
    }

    /**
     * The index among the attached devices of the one at host, or -1. FTDI counts only devices with
     * a usb-serial driver, MOXA only MOXA devices, MAX any device.
     */
    public final int findDeviceIndex(SerialChipType type, String host) {
        int index = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceName().equals(host) && (type == SerialChipType.MAX || getPortInfo(host) == type)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * A device path changes when the device is plugged in again: gives the path of the first
     * attached serial device, MOXA or with a usb-serial driver, or "" when there is none.
     */
    public final String resolveDeviceName(String host) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == MOXA_VENDOR_ID || probe(device) != null) {
                return device.getDeviceName();
            }
        }
        return "";
    }

    // MOXA or FTDI (any device with a usb-serial driver) for the device at path, else null.
    public final SerialChipType getPortInfo(String path) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceName().equals(path)) {
                if (device.getVendorId() == MOXA_VENDOR_ID) {
                    return SerialChipType.MOXA;
                }
                return probe(device) != null ? SerialChipType.FTDI : null;
            }
        }
        return null;
    }
}
