package app.terminal;

import android.os.Handler;

import app.codec.FrameCodec;
import app.message.MessageType;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;
import codes.ErrorCodes;

import net.wimpi.modbus.msg.ModbusMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Modbus master over the network: Modbus/TCP, or Modbus/UDP for points in connection state 3
 * (ordinal 2). One link is open at a time; a point with another host, port or transport opens a
 * new one.
 */
public final class ModbusClient {
    // server of the terminal
    public String address;
    public int port;
    public final Handler handler;
    /**
     * Set by the terminal's connect test when the server accepted a connection; the terminal sends
     * only while it is set.
     */
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public Socket socket = null;
    public DatagramSocket datagramSocket = null;
    // "host:port/tcp" or "host:port/udp" of the open link
    public String linkKey = "";

    public ModbusClient(Handler handler) {
        this.handler = handler;
    }

    public ModbusClient(String address, int port, Handler handler) {
        this.address = address;
        this.port = port;
        this.handler = handler;
    }

    public static String linkKeyOf(RegisterDevice device) {
        return device.host + ":" + device.port + (ErrorCodes.ordinal(device.connectionState) == 2 ? "/udp" : "/tcp");
    }

    /**
     * The host must resolve to an address and the port lie in 1 to 65535.
     */
    public static boolean isReachable(RegisterDevice device) {
        try {
            InetAddress.getByName(device.host);
            return device.port > 0 && device.port < 65536;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isConnected(RegisterDevice device) {
        if (!linkKey.equals(linkKeyOf(device))) {
            return false;
        }
        if (socket != null) {
            return socket.isConnected() && !socket.isClosed();
        }
        return datagramSocket != null && !datagramSocket.isClosed();
    }

    /**
     * Opens the link to the point's host and port; timeoutMs bounds the TCP connect and every
     * later reply. A UDP link only fails here when the host cannot be resolved.
     */
    public final boolean sendRequest(int timeoutMs, RegisterDevice device) {
        deactivate2();
        try {
            InetSocketAddress target = new InetSocketAddress(device.host, device.port);
            if (ErrorCodes.ordinal(device.connectionState) == 2) {
                DatagramSocket link = new DatagramSocket();
                link.connect(target);
                link.setSoTimeout(timeoutMs);
                datagramSocket = link;
            } else {
                Socket link = new Socket();
                link.connect(target, timeoutMs);
                link.setSoTimeout(timeoutMs);
                link.setTcpNoDelay(true);
                socket = link;
            }
            linkKey = linkKeyOf(device);
            AnalyticsLogger.sendMessage(1, MessageType.MSG_CONNECTED, handler);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            deactivate2();
            return false;
        }
    }

    /**
     * Sends the point's request and decodes the reply into it. Returns "" when no frame is built,
     * on a Modbus exception (its code is left in retryCount) and when no reply comes; then the
     * point is paused and the link closed, so the next poll connects again.
     */
    public final String exchange(RegisterDevice device) {
        try {
            byte[] frame = FrameCodec.buildRequest(device);
            if (frame == null || frame.length <= 0) {
                return "";
            }
            byte[] reply = transfer(frame);
            device.touchTimestamps();
            device.setPaused(false);
            ModbusMessage message = AnalyticsLogger.parseResponse(device.connectionState, reply.length, reply);
            if (device.updateRetryCount(message) > 0) {
                return "";
            }
            return FrameCodec.decodeResponse(reply, device, message);
        } catch (Exception e) {
            e.printStackTrace();
            device.setPaused(true);
            deactivate2();
            return "";
        }
    }

    /**
     * Sends one frame over the open link and returns the reply: one datagram, or on TCP the MBAP
     * header and the length it gives.
     */
    public final byte[] transfer(byte[] frame) throws IOException {
        if (datagramSocket != null) {
            datagramSocket.send(new DatagramPacket(frame, frame.length));
            DatagramPacket packet = new DatagramPacket(new byte[260], 260);
            datagramSocket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
        socket.getOutputStream().write(frame);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[6];
        in.readFully(header);
        byte[] reply = Arrays.copyOf(header, 6 + (((header[4] & 0xFF) << 8) | (header[5] & 0xFF)));
        in.readFully(reply, 6, reply.length - 6);
        return reply;
    }

    /**
     * Terminal request to the server at address and port, with a fixed 3000 ms timeout. text is a
     * 6-digit address and an optional count ("400001 10"). The result is the request hex, the
     * reply hex, then "<elapsed>ms <decoded>", each on its own line; "" when the text is no
     * address or the server cannot be reached.
     */
    public final String query(String text, int slaveId) {
        try {
            RegisterDevice device = AnalyticsLogger.createRegisterDevice(text, slaveId, 2, SerialChipType.TCPIP);
            device.host = address;
            device.port = port;
            if (!isConnected(device) && !sendRequest(3000, device)) {
                return "";
            }
            byte[] frame = FrameCodec.buildRequest(device);
            if (frame == null) {
                return "";
            }
            String requestTitle = AnalyticsLogger.toHexString(frame) + '\n';
            long start = System.currentTimeMillis();
            try {
                byte[] reply = transfer(frame);
                return requestTitle + AnalyticsLogger.toHexString(reply) + '\n' + (System.currentTimeMillis() - start) + "ms " + FrameCodec.decodeResponse(reply, device, null);
            } catch (IOException e) {
                e.printStackTrace();
                deactivate2();
                return requestTitle + (System.currentTimeMillis() - start) + "ms ";
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Closes the open link, if any.
     */
    public final void deactivate2() {
        try {
            if (socket != null) {
                socket.close();
            }
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
        datagramSocket = null;
        linkKey = "";
    }
}
