/*
 * Runs a background loop that walks a shared list of register devices and, for each one, opens a
 * connection, checks or re-establishes it, and exchanges data, leaving a reading or a status text
 * on the device. pollDevice drives three steps in a fixed order: openConnection, then
 * retryConnection, then handleResult, where the last two take the previous step's code and 1 means
 * carry on. The state field gates the steps: 5 makes them pass the code through, and handleResult
 * only exchanges while state is 4. The busy flag makes a call made while another is in progress
 * report 21, and the two clients are created lazily by openConnection and reused on later polls.
 */
package app.horizon;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SerialChipType;

import app.terminal.ModbusClient;
import app.terminal.UsbSerialManager;

import codes.ErrorCodes;

import app.message.MessageType;

/** Polls Horizon devices one at a time and updates live values. */

public final class DevicePollThread extends Thread{

    /*--------------------------------------------------------------
     0) Fields
    --------------------------------------------------------------*/
    // 1 created, 2 running, 4 polling, 5 stop, 6 terminated
    public volatile int state = 1;
    /**
     * Shared device list; run walks it in order on each pass and stops looping once it is empty.
     */
    public final Vector devices;
    /**
     * Set while pollDevice runs its three steps and cleared in its finally block, so it is false
     * again even after an exception.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final Handler handler;
    /**
     * Created on first use by openConnection for connection type ordinals 1 and 5; retryConnection
     * and handleResult rely on openConnection having run first for those devices.
     */
    public UsbSerialManager tcpClient = null;
    /**
     * Created by openConnection for connection type ordinal 0 once the device's connectionState
     * passes its check; the later steps rely on it existing.
     */
    public ModbusClient serialClient = null;
    public Context context = null;
    /**
     * Start time of the current pass; retryConnection compares it with the clock to choose between
     * codes 40 and 5 for a link that stays closed.
     */
    public long lastTime = 0;
    /**
     * Timeout in milliseconds passed to sendRequest and exchangeFrame.
     */
    public final int timeoutMs = 3000;

    /*--------------------------------------------------------------
     1) Constructor
    --------------------------------------------------------------*/

    public DevicePollThread(Handler Handler, Vector devices, Context context){
        this.state = 1;// created
        this.devices = devices;
        this.context = context;
        this.handler = Handler;
    }


    /*--------------------------------------------------------------
     2) Polling lifecycle
    --------------------------------------------------------------*/
    @Override
    public final void run() {

        // No Runnable target was given to this thread, so Thread.run does nothing here.
        super.run();
        this.state = 2;// running

        this.lastTime = System.currentTimeMillis();
        if (this.devices != null) {
            // elapsed starts at 0, so the first pass always takes the 100 ms sleep before polling.
            long elapsed = 0L;
            int i = 0;

            // poll until stopped, out of devices or interrupted
            while (this.state != 5 && this.devices.size() > 0 && !isInterrupted()){
                try {
                    this.lastTime = System.currentTimeMillis();
                    // A pass that polls at least one device already sleeps 100 ms after it, so the
                    // next pass skips this sleep; only the first pass, with elapsed 0, or one
                    // after a pass with no device, takes it.
                    if (elapsed< 100L){// loop delay 100 milliseconds
                        Thread.sleep(100);
                    }

                    Iterator it = this.devices.iterator();
                    while (it.hasNext()) {
                        RegisterDevice device = (RegisterDevice) it.next();
                        // Set before every device, because handleResult only exchanges data while
                        // state is 4. A stop request (5) is kept.
                        if (this.state != 5) this.state = 4;// polling

                        // START Polling of loaded devices
                        this.pollDevice(device);
                        // i counts over all passes, not per pass: with three devices the first
                        // pass hands setName 0, 1, 2 and the second 3, 4, 5.
                        i++;

                        // the poll counter is not stored (update false): the device keeps the
                        // reading or error text its poll left, which the status line shows
                        device.setName(String.valueOf(i - 1),false);
                        // An interrupt during this pause ends the pass at once, and the remaining
                        // devices in it are skipped.
                        Thread.sleep(100);
                    }
                }
                catch (InterruptedException e) {
                    // Catching the interrupt clears the thread's interrupted flag, so it is set
                    // again here for the loop condition to see and polling ends.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // Measured from lastTime set at the top of this pass, so it includes every poll
                // and sleep of the pass.
                elapsed = System.currentTimeMillis() - this.lastTime;
            }
        }
        // Reached whenever the loop ends, whether by a stop request, an empty list or an
        // interrupt.
        this.state = 6;// terminated
    }

    /*--------------------------------------------------------------
     3) Device lifecycle
    --------------------------------------------------------------*/

    public final int handleResult(int result, RegisterDevice device) {

        // Outside state 4, for example after a stop request, the code is returned untouched and
        // neither the exchange nor the read-only reset runs.
        if (this.state != 4)return result;
        // Only a code of 1 from the earlier steps leads to an exchange; any other code is returned
        // as it came.
        if (result == 1) {
            try {
                // switch on the ordinal of the device's connection type
                switch (device.getConnectionType().ordinal()){
                    case 0:{
                        // After the exchange, a nonzero retryCount turns the poll into 22, which
                        // pollDevice shows as error text; an empty reply gives 26; otherwise the
                        // reply becomes the device's name text, stored while state is 4.
                        String reply = this.serialClient.exchange(device);
                        if (device.retryCount > 0) {
                            result = 22;
                        } else if (reply.isEmpty()) {
                            result = 26;
                        } else {
                            device.setName(reply, this.state == 4);
                        }
                        break;}
                    case 1:
                    case 5:{
                        // The exchange runs only while lastError is below 0, which retryConnection
                        // keeps after a successful open; otherwise the code stays 1 and no reading
                        // is taken.
                        if(device.lastError < 0) {
                            if (!this.tcpClient.checkOpen(device)) {
                                result = 5;
                            }
                            else {
                                String reply = this.tcpClient.exchangeFrame(this.timeoutMs, device);
                                if (device.retryCount > 0) {
                                    result = 22;
                                } else if (reply.isEmpty()) {
                                    result = 26;
                                } else {
                                    device.setName(reply, this.state == 4);
                                }
                            }
                        }
                        break;}
                    // Ordinals 3 and 7 keep the code as it is, with no exchange.
                    case 3:
                    case 7:
                        break;
                    default:{
                        // Any other connection type gives 25.
                        result = 25;
                        break;}
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An exception from a client, such as one not yet created, gives 29 unless the
                // finally block below replaces it.
                result = 29;
            } finally {
                // a set read-only flag is cleared and the poll counts as done
                if (device.readOnly) {
                    device.readOnly = false;
                    device.dirty = false;
                    // Because this runs in finally, it overrides any code set above, including 22,
                    // 26 and 29.
                    result = 1;
                }
            }
        }
        return result;
    }

    public final void pollDevice(RegisterDevice deviceLocked) {

        int code;
        // A call made while another is in progress skips all three steps and reports 21 on the
        // device.
        if (this.busy.get()) {
            code = 21;
        } else {
            // A null device returns with no status update; busy is still false at this point.
            if (deviceLocked == null) {
                this.busy.set(false);
                return;
            }
            this.busy.set(true);
            code = 1;
            try{
                // Each later step takes the earlier step's code; an exception in any of them gives
                // 20.
                code = this.openConnection(deviceLocked);
                code = this.retryConnection(code, deviceLocked);
                code = this.handleResult(code, deviceLocked);
            } catch (Exception e) {
                e.printStackTrace();
                code = 20;
            } finally{
                // Cleared in finally so one failing poll cannot leave every later call reporting
                // 21.
                this.busy.set(false);
            }
        }

        try {
            // Codes 1 and 11 leave the device's text as handleResult set it; any other code writes
            // a status text with update true.
            if ((code != 1) && (code != 11))
            switch (code) {
                case 22:{
                    try {
                        // For 22 the text comes from the device's retryCount rather than from the
                        // code; a failure here is only logged.
                        deviceLocked.setName(AnalyticsLogger.getErrorText(this.context, deviceLocked.retryCount), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error 2343", e.getMessage());
                    }
                    break;}
                default:
                    // Other codes show statusName(code) with each underscore replaced by a space.
                    deviceLocked.setName(com.google.common.base.EnumTables.statusName(code).replace("_"," "), true);
                // A code whose ErrorCodes ordinal is 37 also posts MSG_PERMISSION_REQUIRED to the
                // handler, after the text is set.
                switch (ErrorCodes.ordinal(code)) {
                    case 37:{
                        AnalyticsLogger.sendMessage(1, MessageType.MSG_PERMISSION_REQUIRED,this.handler);
                        break;}
                }
            }
        }
        catch (Exception exception){
            exception.printStackTrace();
        }
    }

    public final int retryConnection(int retryConnection, RegisterDevice Device) {

        try {
            // A stop request returns the incoming code unchanged, without checking the link.
            if (this.state == 5) {
                return retryConnection;
            } else {
                // Only code 1 is checked further; every other code passes through as it came.
                if (retryConnection == 1) {
                    try {
                        // switch on the ordinal of the device's connection type
                        switch (Device.getConnectionType().ordinal()) {

                            case 0: {
                                // A connected device gives 1 with autoReconnect true; otherwise 5
                                // with autoReconnect false.
                                if (this.serialClient.isConnected(Device)) {
                                    retryConnection = 1;
                                    Device.autoReconnect = true;
                                } else {
                                    retryConnection = 5;
                                    Device.autoReconnect = false;
                                }
                                break;
                            }
                            case 1:
                            case 5: {
                                // lastError tracks reopen attempts, with -1 meaning open. Trace:
                                // first closed poll, lastError -1 becomes 0 and connectDevice is
                                // called, code stays 1 but handleResult skips the exchange because
                                // lastError is not below 0. Next poll still closed: lastError 0
                                // becomes 1, then 40 if at most 5 ms have passed since lastTime,
                                // otherwise lastError goes back to -1 and the code is 5. An open
                                // link resets lastError to -1.
                                if (this.tcpClient.checkOpen(Device)) {
                                    if (Device.lastError > -1) {
                                        Device.lastError = -1;
                                    }
                                    retryConnection = 1;
                                    Device.autoReconnect = true;
                                } else if (Device.lastError >= 0) {
                                    ++Device.lastError;
                                    if (System.currentTimeMillis() - this.lastTime <= 5L) {
                                        retryConnection = 40;
                                    } else {
                                        Device.lastError = -1;
                                        retryConnection = 5;
                                    }
                                } else {
                                    ++Device.lastError;
                                    this.tcpClient.connectDevice(Device);
                                }
                                break;
                            }
                            case 3:
                            case 7:
                                break;
                            default:
                                // Unknown connection types give 30, as does any exception in the
                                // check.
                                retryConnection = 30;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        retryConnection = 30;
                    }
                }

                return retryConnection;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 30;
        }
    }

    public final int openConnection(RegisterDevice device) {

        int code = 1;

        // Under a stop request this returns 1 without touching the device; the later steps also
        // pass it on, so pollDevice writes no status.
        if (this.state == 5){
            return code;
        }
        else {

            try {

                // switch on the ordinal of the device's connection type
                switch (device.getConnectionType().ordinal()) {
                    case 0:{
                        // Only connectionState values whose ErrorCodes ordinal is 1 to 4 go on to
                        // open the link; others keep code 1 and leave autoReconnect unchanged.
                        int kind = ErrorCodes.ordinal(device.connectionState);
                        if (kind != 1 && kind != 2 && kind != 3 && kind != 4) {
                            break;
                        }
                        if (this.serialClient == null) {// check if the ModbusClient is created
                            this.serialClient = new ModbusClient(this.handler);
                        }
                        // An unconnected device is first checked with isReachable (33 if not),
                        // then sendRequest (5 if it fails); either failure clears autoReconnect.
                        if (!this.serialClient.isConnected(device)) {// check if the device is connected
                            if (!ModbusClient.isReachable(device)) {
                                device.autoReconnect = false;
                                code = 33;
                                break;
                            }
                            if (!this.serialClient.sendRequest(this.timeoutMs,device)) {
                                device.autoReconnect = false;
                                code = 5;
                                break;
                            }
                        }
                        // Reached when the device was already connected or sendRequest succeeded.
                        device.autoReconnect = true;
                        break;
                    }
                    case 1:
                    case 5:{
                        if (this.tcpClient == null) {
                            this.tcpClient = new UsbSerialManager(this.context, this.handler);
                        }
                        int deviceIndex = -1;
                        try {
                            // Looked up by host; if not found, resolveDeviceName may give a new
                            // host, which is stored and validated before a second lookup. An
                            // exception anywhere here leaves deviceIndex at -1, which gives 39.
                            deviceIndex = this.tcpClient.findDeviceIndex(SerialChipType.MAX, device.host);
                            if (deviceIndex < 0) {
                                String resolved = this.tcpClient.resolveDeviceName(device.host);
                                if (!resolved.isEmpty()) {
                                    device.setHost(resolved);
                                    device.validateSettings();
                                }
                                deviceIndex = this.tcpClient.findDeviceIndex(SerialChipType.MAX, device.host);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Found with permission gives 1, found without permission 38, not found
                        // 39.
                        if (deviceIndex >= 0) {
                            if(this.tcpClient.hasPermissionFor(device)){
                                code = 1;
                                break;
                            }
                            else {
                                code = 38;
                                break;
                            }
                        }
                        else{
                            code = 39;
                            break;}
                    }
                    default:
                        // Every other connection type, including 3 and 7, needs no opening and
                        // keeps 1.
                        code = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception returns 14 directly.
                return 14;
            }

            return code;
        }
    }

}
