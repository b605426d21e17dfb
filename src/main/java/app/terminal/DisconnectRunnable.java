/*
 * Tears down whichever transports the terminal fragment holds, in this order: the static USB
 * session, TCP, BLE and classic Bluetooth. The status text is updated for USB and TCP.
 */
package app.terminal;

import com.Syrotor.ui.terminal.TerminalFragment;

public final class DisconnectRunnable implements Runnable {
    public final TerminalFragment fragment;
    public final boolean stopAll;

    public DisconnectRunnable(TerminalFragment fragment, boolean stopAll) {
        this.fragment = fragment; this.stopAll = stopAll;
    }

    @Override
    public final void run() {
        // A single try covers all steps, so an exception from an earlier transport skips every
        // later one.
        try {
            if (TerminalFragment.usbSession != null) {
                if(TerminalFragment.usbSession.connected) {

                    // Control lines are reset before the ports close, and only when the session
                    // reports connected.
                    fragment.terminalControls.resetControlLines();
                    TerminalFragment.usbSession.closePorts();
                    fragment.showStatus("disconnected");
                }
            }
            if (fragment.tcpConnection != null) {
                fragment.tcpConnection.deactivate2();
                fragment.showStatus("disconnected");
            }
            if (fragment.bleConnection != null) {
                if(fragment.bleConnection.connectionState != 1)
                    fragment.bleConnection.connectionState = 1;
                fragment.bleConnection.disconnect();
            }
            if (fragment.bluetoothConnection != null) {
                // Classic Bluetooth connections are closed only when stopAll is false.
                if (!stopAll) fragment.bluetoothConnection.disconnectAll();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
