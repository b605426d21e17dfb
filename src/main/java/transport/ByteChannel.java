package transport;

import java.io.IOException;

/**
 * A channel that carries whole frames: send writes one, receive returns the next one that arrived.
 */
public interface ByteChannel {
    void send(byte[] frame) throws IOException;

    byte[] receive() throws IOException;
}
