/*
 * Reads bytes from a connected Bluetooth socket one at a time and appends them to the owning
 * session's receive buffer, where sendAndReceive polls for a reply; the constructor takes the
 * socket's input and output streams, and writeBytes uses the output stream. An IOException from
 * the read, such as the one caused when closeSocket closes the socket, marks the session
 * disconnected, posts a connection-lost toast and ends the thread.
 */
package app.bluetooth.dialog;

import android.bluetooth.BluetoothSocket;

import com.Syrotor.Hubble.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReaderThread extends Thread {

    public final BluetoothSocket socket;
    public final BluetoothSession session;
    public final InputStream input;
    public final OutputStream output;

    public ReaderThread(BluetoothSession session, BluetoothSocket socket) {
        this.session = session;

        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            // If the input stream cannot be obtained, both streams stay null.
            tmpIn = socket.getInputStream();
        } catch (IOException e) {
            this.input = tmpIn;
            this.output = tmpOut;
            return;
        }
        try {
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
        }
        this.input = tmpIn;
        this.output = tmpOut;
    }

    @Override
    public final void run() {
        int len = 0, readerLen = 0;
        BluetoothSession blueSession = session;
        while (true) {
            try {
                // Append each received byte to the session's receive buffer
                while (true) {
                    len = input.read();
                    readerLen = blueSession.rxLength;
                    // A byte that would land at index 255 or later is dropped, and so is the
                    // end-of-stream value -1; writeBytes resets rxLength to 0 before each request.
                    if (readerLen + 1 < blueSession.rxBuffer.length && len >= 0) {
                        blueSession.rxLength = readerLen + 1;
                        blueSession.rxBuffer[readerLen] = (byte) len;
                    }
                }
            } catch (IOException e) {

                blueSession.setState(BluetoothSession.SESSION_DISCONNECTED);
                blueSession.showToast(blueSession.context.getString(R.string.connection_lost));
                return;
            } catch (Exception e) {
                // Other exceptions are printed, and the outer loop resumes reading.
                e.printStackTrace();
            }
        }
    }
}
