/*
 * Holds one Bluetooth serial link: the remote device, a numeric connection state, the reader
 * thread, and a 256-byte receive buffer that ReaderThread fills and BluetoothModbusClient polls.
 * Every state change goes through setState, which also posts the state's label to the handler as a
 * toast when toasts are on. ConnectThread installs the ReaderThread under the session lock,
 * closeSocket and resetConnection tear it down and leave state 10, and writeBytes sends only in
 * state 9.
 */
package app.bluetooth.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.Syrotor.Hubble.R;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothSession {
    public boolean insecure;
    /**
     * ReaderThread stores at most 255 bytes here, one short of the array length.
     */
    public final byte[] rxBuffer;
    // volatile: sendAndReceive polls it while ReaderThread fills the buffer
    public volatile int rxLength;
    public final BluetoothAdapter adapter;

    public final Context context;

    public ReaderThread readerThread;

    public final Handler handler;
    /**
     * Holds 1 or one of the constants below; writeBytes requires 9.
     */
    public int state;
    public boolean showToasts;
    /**
     * setState's finally stores every requested code here, even when state itself was left
     * unchanged.
     */
    public int previousState;
    public BluetoothDevice device;
    public String address;
    // Set by the poller from its active flag; nothing here reads it.
    public boolean autoReconnect;

    /**
     * An empty address leaves address empty and device null.
     */
    public BluetoothSession(Context context, Handler handler, String address, boolean showToasts) {
        this.address = "";
        this.showToasts = true;
        this.previousState = 1;
        this.rxBuffer = new byte[256];
        this.rxLength = 0;
        this.showToasts = showToasts;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (!address.isEmpty()) {
            this.address = address;
            this.device = adapter.getRemoteDevice(address);
        }
        // Runs before handler is assigned, so this first state change posts no toast.
        setState(1);
        this.handler = handler;
        this.context = context;
        insecure = false;
    }

    /**
     * Marks the session disconnected and posts the unable-to-connect text; any failure is printed.
     */
    public static void showConnectFailure(BluetoothSession session) {
        try {
            session.setState(10);
            session.showToast(session.context.getString(R.string.unable_to_connect));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");// By default this is the SerialPort service UUID

    /**
     * Closing the reader's socket makes its blocked read throw, which ends that thread; the
     * reference is then dropped and the state becomes 10 even when no reader existed.
     */
    public final synchronized void closeSocket() {
        try {
            if (this.readerThread != null) {
                try {
                    this.readerThread.socket.close();
                } catch (IOException ex) {
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.readerThread = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.setState(10);
    }

    public final void showToast(String message) {
        try {
            if (!this.showToasts) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Handler conSession = this.handler;
        if (conSession == null) return;
        try {
            // Message code 34 carries the text under the key "toast" for the handler to show.
            final Message msg = conSession.obtainMessage(34);
            Bundle bundle = new Bundle();
            bundle.putString("toast", message);
            msg.setData(bundle);
            conSession.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final int STATE_LISTENING = 7;
    public static final int SESSION_CONNECTING = 8;
    public static final int SESSION_CONNECTED = 9;
    public static final int SESSION_DISCONNECTED = 10;
    public static final int STATE_PAIRING = 11;
    public static final int STATE_PAIRED = 12;
    public static final int STATE_UNPAIRED = 13;

    public static final int STATE_DISCOVERING = 14;
    public static final int STATE_DISCOVERED = 15;

    /**
     * Maps the code to a label, stores the code and posts the label. A code of 0 throws a
     * NullPointerException that is caught, so state keeps its old value while previousState
     * becomes 0.
     */
    public final synchronized void setState(int cstate) {
        String stateLabel = "Undefined";
        try {
            if (cstate == 0) throw null;
            switch (cstate) {
                // Codes 1 and 10 share the label "Disconnected".
                case 1:
                    stateLabel = "Disconnected";
                    break;
                case STATE_DISCOVERED:
                    stateLabel = "Discovering Finished";
                    break;
                case STATE_DISCOVERING:
                    stateLabel = "Discovering";
                    break;
                case STATE_UNPAIRED:
                    stateLabel = "Unpaired";
                    break;
                case STATE_PAIRED:
                    stateLabel = "Paired";
                    int previousState = this.previousState;
                    break;
                case STATE_PAIRING:
                    stateLabel = "Pairing";
                    break;
                case SESSION_CONNECTED:
                    stateLabel = "Connected!";
                    break;
                case SESSION_CONNECTING:
                    stateLabel = "Connecting...";
                    break;
                case SESSION_DISCONNECTED:
                    stateLabel = "Disconnected";
                    break;
                case STATE_LISTENING:
                    stateLabel = "Listening...";
                    break;
                default:
                    stateLabel = "Undefined";
            }
            this.state = cstate;
            showToast(stateLabel);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.previousState = cstate;
        }
    }

    /**
     * closeSocket already sets state 10, so the Disconnected toast is posted a second time.
     */
    public final synchronized void resetConnection() {
        try {
            this.closeSocket();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.setState(10);
    }

    /**
     * The state and reader are read under the lock, but the write happens outside it, so a slow
     * write does not hold up state changes; nothing is sent unless the state is 9.
     */
    public final void writeBytes(byte[] BytesToWrite) {
        try {
            ReaderThread connectedThread;
            synchronized (this) {
                if (this.state != SESSION_CONNECTED) {
                    return;
                }
                connectedThread = this.readerThread;
            }
            try {
                // Clearing rxLength before writing means sendAndReceive sees only the reply to
                // this request.
                connectedThread.session.rxLength = 0;
                connectedThread.output.write(BytesToWrite);
            } catch (IOException ex) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
