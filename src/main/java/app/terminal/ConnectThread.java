/*
 * Background thread that pings a serial device at the given address, records the outcome on the
 * shared UsbSerialManager as connection state and flag, and then posts a connected or disconnected
 * message to that manager's handler.
 */
package app.terminal;

import app.modbus2.AnalyticsLogger;
import app.message.MessageType;

public final class ConnectThread extends Thread {
    public final UsbSerialManager service;
    public final String address;
    public ConnectThread(UsbSerialManager service, String address) {
        this.service = service;
        this.address = address;
    }

    @Override
    public final void run() {
        // The thread is built without a Runnable target, so this inherited call has no effect.
        super.run();
        UsbSerialManager serialService = service;
        try {
            // connection state 5 means connected, 6 means disconnected
            if(UsbSerialManager.pingDevice(serialService, address, true) >= 0) {
                serialService.connectionState = 5;
                serialService.connected = true;
            } else {
                serialService.connectionState = 6;
                serialService.connected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            serialService.connectionState = 6;
            serialService.connected = false;
        }
        // This still runs if the ping threw. In that case connectionState is set to disconnected
        // and decides the message.
        int stateUpdate = 1;
        // The message defaults to disconnected and switches to connected only when the state is
        // exactly 5.
        MessageType eMSG_DISCONNCTED = MessageType.MSG_DISCONNCTED;
        if(serialService.connectionState == 5)
            eMSG_DISCONNCTED = MessageType.MSG_CONNECTED;
        AnalyticsLogger.sendMessage(stateUpdate, eMSG_DISCONNCTED, serialService.handler);
    }
}
