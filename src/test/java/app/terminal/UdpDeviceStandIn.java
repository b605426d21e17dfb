/*
 * Serves Modbus/UDP on a loopback port from a background thread. Each datagram is parsed as a
 * jamod request, answered from the process image installed on jamod's shared coupler, and sent
 * back to the sender's address. The thread runs until close() shuts the socket.
 */
package app.terminal;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.procimg.SimpleProcessImage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A Modbus/UDP device on 127.0.0.1 for the tests: jamod's messages answer each datagram from the
 * image until close() (jamod's own UDP listener cannot be stopped).
 */
public final class UdpDeviceStandIn {
    public final DatagramSocket socket;
    public final Thread thread;

    public UdpDeviceStandIn(SimpleProcessImage image) throws Exception {
        ModbusCoupler.getReference().setProcessImage(image);
        // Port 0 takes any free port, which port() reports.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        thread = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[260], 260);
                    socket.receive(packet);
                    // Index 7 is the function code, which follows the seven-byte MBAP header;
                    // readFrom then parses the header and the data from the start of the buffer.
                    ModbusRequest request = ModbusRequest.createModbusRequest(packet.getData()[7] & 0xFF);
                    request.readFrom(new BytesInputStream(packet.getData()));
                    BytesOutputStream out = new BytesOutputStream(260);
                    request.createResponse().writeTo(out);
                    socket.send(new DatagramPacket(out.toByteArray(), out.size(), packet.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void close() throws Exception {
        // Closing the socket makes receive throw, which leaves the loop and ends the thread; join
        // waits up to 5 s for that.
        socket.close();
        thread.join(5000);
    }
}
