/*
 * Holds one port's receive state: a 4096-byte ring buffer written at writeIndex under lock, modem
 * and error status records, a flow flag, and signals that wake waiting readers and writers.
 */
package app.data;

import sync.Signal;

public final class PortState {
    public boolean open = false;
    public int writeIndex = 0;
    public int readIndex = 0;
    public final byte[] buffer = new byte[4096];
    public final LineConfig errorStatus = new LineConfig(0);
    public final LineConfig modemStatus = new LineConfig(0);
    public boolean flowOpen = true;
    public final Object lock = new Object();
    public final Signal readSignal = new Signal();
    public final Signal writeSignal = new Signal();

    // Number of bytes held in the ring buffer.
    public final int getAvailable() {
        int readPos = this.readIndex;
        int writePos = this.writeIndex;
        // Wrapped case: readIndex 4000 and writeIndex 100 give 96 + 100 = 196 bytes.
        return readPos > writePos ? (4096 - readPos) + writePos : writePos - readPos;
    }
}
