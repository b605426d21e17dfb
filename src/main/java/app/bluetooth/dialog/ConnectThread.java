/*
 * Opens an RFCOMM socket to a device for a session and, on success, starts a ReaderThread on it
 * and sets the session to state 9. The constructor sets state 8, cancels discovery and makes a
 * first blocking connect on the calling thread. run then waits out discovery, retries connect if
 * the socket is not connected, falls back to a channel-1 socket created by reflection if that
 * retry throws, and reports every failure through showConnectFailure.
 */
package app.bluetooth.dialog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public final class ConnectThread extends Thread {
    public final BluetoothDevice device;
    public final BluetoothSession session;
    public BluetoothSocket socket;

    public ConnectThread(BluetoothSession blueSession, BluetoothDevice device) {

        session = blueSession;
        // State 8 is set before the socket exists, so the session shows connecting during the
        // blocking connect below.
        blueSession.setState(8);
        this.device = device;
        device.getUuids();
        device.describeContents();
        // Cancelling discovery keeps an ongoing scan from slowing the RFCOMM connect.
        blueSession.adapter.cancelDiscovery();
        try {

            // insecure selects the unauthenticated socket variant; both variants use the
            // serial-port service UUID.
            socket = blueSession.insecure ? device.createInsecureRfcommSocketToServiceRecord(BluetoothSession.SPP_UUID) : device.createRfcommSocketToServiceRecord(BluetoothSession.SPP_UUID);
            // A failure here is only printed; run checks isConnected and tries again.
            this.socket.connect();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void run() {
        try {
            setName("ConnectThread");
            long time1 = System.currentTimeMillis();
            // Wait up to ten seconds while discovery is still running
            for (int i = 0; i < 10 && this.session.state == 14; ++i) {
                Thread.sleep(1000L);
            }
            // A null socket means socket creation in the constructor threw.
            if (socket == null) {
                BluetoothSession.showConnectFailure(this.session);
                return;
            } else {
                if (!socket.isConnected()) {
                    try {
                        session.showToast("Connecting...");
                        this.socket.connect();
                        time1 = System.currentTimeMillis();

                        // Spins for up to 3 s without sleeping until isConnected reports true.
                        while ((System.currentTimeMillis() - time1) < 3000L && !this.socket.isConnected()) {
                        }
                    } catch (IOException ex) {

                        try {
                            session.showToast("Trying fallback...");
                            // Fall back to an RFCOMM socket on channel 1 via reflection
                            BluetoothSocket fallback = null;
                            try {
                                fallback = (BluetoothSocket) this.device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The failed first socket is closed before the fallback replaces
                                // it.
                                this.socket.close();
                            } catch (IOException e) {
                            }
                            this.socket = fallback;
                            if (socket == null) {
                                BluetoothSession.showConnectFailure(this.session);
                                return;
                            }
                            time1 = System.currentTimeMillis();
                            // This wait runs before the fallback's connect is called.
                            while ((System.currentTimeMillis() - time1) < 3000L && !socket.isConnected()) {
                            }
                            // If this connect throws, the catch below closes the fallback and
                            // reports failure.
                            socket.connect();
                            time1 = System.currentTimeMillis();
                            while (System.currentTimeMillis() - time1 < 3000L && !socket.isConnected()) {
                            }
                        } catch (Exception ex1) {
                            try {
                                if (socket != null) {
                                    socket.close();
                                }
                            } catch (IOException ex2) {
                            }
                            BluetoothSession.showConnectFailure(this.session);
                            return;
                        }

                    }
                }

                BluetoothSession blueSession = session;
                BluetoothSocket socket = this.socket;
                // Taking the session lock, which writeBytes and closeSocket also use, means they
                // see the new reader thread only once it has been created and started.
                synchronized (blueSession) {
                    try {
                        // Start the thread to manage the connection and perform transmissions
                        blueSession.readerThread = new ReaderThread(blueSession, socket);
                        blueSession.readerThread.start();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        BluetoothSession.showConnectFailure(blueSession);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            BluetoothSession.showConnectFailure(this.session);
            return;
        }
        // Reached only when no failure path returned; the state becomes 9 only after the reader
        // has started, so writeBytes refuses data until then.
        this.session.showToast("Connected");
        this.session.setState(9);
    }
}
