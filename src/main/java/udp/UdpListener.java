/*
 * Answers Modbus requests that arrive as UDP datagrams, using whatever process image ImageHolder
 * currently holds. run binds the socket and then loops until another thread closes the socket: it
 * receives a datagram, counts it, records its sender and sends back what answer builds. answer
 * parses the request with jamod, computes the response from the image and serialises it. A bind
 * failure or a closed socket ends the loop and leaves listening false; a bind failure also posts a
 * server-disconnected message to the handler. answer is static and uses no listener state, so it
 * depends only on the frame and the shared image.
 */
package udp;

import android.os.Handler;
import android.util.Log;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;
import image.ImageHolder;

/**
 * Modbus/UDP slave: binds address:port and answers each datagram (MBAP header, function codes 1,
 * 2, 3, 4, 5, 6, 15 and 16) from ImageHolder's process image, until the socket is closed.
 */
public final class UdpListener implements Runnable {
    // datagrams received by every listener
    public static volatile int rxCount = 0;
    public final Handler handler;
    public final InetAddress address;
    public int port;
    /**
     * Cleared by run when it ends, but run never sets it true, so whoever starts the thread sets
     * it.
     */
    public volatile boolean listening = false;
    public Thread thread;
    /**
     * Stays null until run binds it on the listener thread; closing it from another thread is what
     * stops the loop.
     */
    public DatagramSocket socket;
    // the addresses requests came from
    public final HashSet clients = new HashSet();

    public UdpListener(Handler handler, InetAddress address, int port) {
        this.handler = handler;
        this.address = address;
        this.port = port;
    }

    @Override
    public final void run() {
        try {
            socket = new DatagramSocket(port, address);
        } catch (Exception e) {
            Log.d("UdpListener", "bind " + e);
            listening = false;
            AnalyticsLogger.sendMessage(0, MessageType.MSG_SERVER_DISCONNETED, handler);
            return;
        }
        // Room for the largest Modbus message plus the 7-byte MBAP header. One buffer is reused
        // for every datagram, which works because each reply is built and sent before the next
        // receive.
        byte[] buffer = new byte[Modbus.MAX_MESSAGE_LENGTH + 7];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                // volatile alone does not make ++ a single step, so increments from several
                // listener threads are serialised on the class lock.
                synchronized (UdpListener.class) {
                    rxCount++;
                }
                clients.add(packet.getSocketAddress());
                // Only the first getLength bytes belong to this datagram; the rest of the reused
                // buffer may still hold an older one.
                byte[] reply = answer(packet.getData(), packet.getLength());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
                // A closed socket ends the loop; anything else drops this datagram.
                if (!socket.isClosed()) {
                    Log.d("UdpListener", "datagram " + e);
                }
            }
        }
        listening = false;
    }

    /**
     * The reply to one request frame (MBAP header, function code, data), or null when the frame
     * cannot be read or there is no image yet.
     */
    public static byte[] answer(byte[] frame, int length) {
        try {
            // Seven MBAP header bytes plus the function code are the least a request can have, and
            // the function code is the byte right after the header.
            if (length < 8) {
                return null;
            }
            ModbusRequest request = ModbusRequest.createModbusRequest(frame[7] & 0xFF);
            request.readFrom(new DataInputStream(new ByteArrayInputStream(frame, 0, length)));
            ModbusResponse response;
            // Installing the image in jamod's shared coupler and building the response happen
            // under one lock, so no other thread can swap the coupler's image between the two
            // steps; createResponse reads from the coupler's image.
            synchronized (ImageHolder.instance) {
                if (ImageHolder.instance.image == null) {
                    return null;
                }
                ModbusCoupler.getReference().setProcessImage(ImageHolder.instance.image);
                response = request.createResponse();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.writeTo(new DataOutputStream(out));
            return out.toByteArray();
        } catch (Exception e) {
            Log.d("UdpListener", "request " + e);
            return null;
        }
    }
}
