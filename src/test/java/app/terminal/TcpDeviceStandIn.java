package app.terminal;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.ModbusTCPTransport;
import net.wimpi.modbus.procimg.SimpleProcessImage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Modbus/TCP device on 127.0.0.1 for the tests: jamod's slave side answers from the image, one
 * link at a time, until close().
 */
public final class TcpDeviceStandIn {
    public final ServerSocket server;
    public final Thread thread;

    /** port 0 takes a free port. */
    public TcpDeviceStandIn(SimpleProcessImage image, int port) throws Exception {
        ModbusCoupler.getReference().setProcessImage(image);
        ModbusCoupler.getReference().setUnitID(1);
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket link = server.accept()) {
                    ModbusTCPTransport transport = new ModbusTCPTransport(link);
                    while (true) transport.writeMessage(transport.readRequest().createResponse());
                } catch (Exception closed) {
                }
            }
        });
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws Exception {
        server.close();
        thread.join(5000);
    }
}
