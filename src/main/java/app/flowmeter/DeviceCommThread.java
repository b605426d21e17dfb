/*
 * Runs the polling loop that reads and writes the RegisterDevice connections held by
 * FlowMeterViewModel and pushes the results into its SensorChannel list. Each request goes through
 * runRequest, which chains openDevice (find the port or connect), awaitDevice (check that the link
 * is up), resolveStatus (exchange a frame and turn the reply into a status) and writeChannels
 * (copy values into channels or queue one pending write). Status codes are plain ints passed from
 * step to step; 1 means success, and awaitDevice and resolveStatus act only on 1. The state field
 * goes to 1 on construction, 2 when run starts, 4 after the first pass and 6 on exit, and 5 stops
 * the loop and makes the steps return early. The static deviceManager is shared by every instance
 * and is set to null on a permission or lookup failure or on a settings change, so the next open
 * builds a new one.
 */
package app.flowmeter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.modbus2.SelectionState;
import app.modbus2.SerialChipType;
import app.terminal.ModbusClient;
import app.terminal.UsbSerialManager;
import registers.HoldingRegister;
import registers.RegisterValue;
import codes.ErrorCodes;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceCommThread extends Thread {

    /**
     * Shared across instances and built lazily in openDevice, so code that sets it to null forces
     * a fresh lookup and connect on the next request.
     */
    public static UsbSerialManager deviceManager;

    public final Handler handler;
    public ModbusClient channelManager = null;
    public Context context = null;

    /**
     * Passed to exchangeFrame and sendRequest as their timeout in milliseconds.
     */
    public final int timeoutMs = 3000;

    /**
     * Volatile so that a value written by another thread, such as 5 to stop, is seen by the loop
     * in run.
     */
    public volatile int state = 1;
    /**
     * Set after every pass: false when all requests in the pass returned 1, true otherwise.
     */
    public boolean pendingRetry = true;
    /**
     * Stamped at the start of each pass; awaitDevice measures its connect wait against it.
     */
    public long lastCycleTime = 0;
    /**
     * Both poll stamps start at 0, so the first pass is always due for the fast poll, and also for
     * the slow poll when the index is 0.
     */
    public long lastSlowPollTime;
    public long lastFastPollTime;
    public int cycleCount = 0;
    /**
     * Keeps runRequest from running a second request while one is in flight; a caller that finds
     * it set gets 21 back.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);

    public final FlowMeterViewModel dataSource;

    public DeviceCommThread(Handler h, FlowMeterViewModel v, Context c) {
        state = 1;
        this.dataSource = v;
        context = c;
        handler = h;
        // The UI learns of each lifecycle step (init, starting, running, stopped) only through
        // messages sent on this handler.
        AnalyticsLogger.sendMessage(1, MessageType.MSG_COMM_INIT, handler);
    }

    /**
     * Does the actual frame exchange, but only while the thread is in state 4 and the earlier
     * steps returned 1; in any other case rc comes back unchanged, so no exchange happens during
     * the first pass of run. A reply is stored with setName. A non-zero retryCount after the
     * exchange gives 22, an empty reply gives 26, an unknown connection type gives 25 and an
     * exception gives 29.
     */
    public final int resolveStatus(int rc, RegisterDevice req) {
        if (state != 4) {
            return rc;
        }
        if (rc == 1) {
            try {
                switch (req.getConnectionType().ordinal()) {
                    case 1, 5 -> {
                        // A non-negative lastError means awaitDevice has just started a connect,
                        // so no exchange is tried and rc stays 1 for this pass.
                        if (req.lastError < 0) {
                            if (!deviceManager.checkOpen(req)) {
                                rc = 5;
                            } else {
                                String data = deviceManager.exchangeFrame(timeoutMs, req);
                                if (req.retryCount > 0) {
                                    rc = 22;
                                } else if (data.isEmpty()) {
                                    rc = 26;
                                } else {
                                    req.setName(data, (state == 4));
                                }
                            }
                        }
                    }
                    case 0 -> {
                        String data = channelManager.exchange(req);
                        if (req.retryCount > 0) {
                            rc = 22;
                        } else {
                            if (data.isEmpty()) {
                                rc = 26;
                            } else {
                                req.setName(data, (state == 4));
                            }
                        }
                    }
                    // These types keep rc at 1 with no exchange.
                    case 3, 7 -> {
                        // nothing to exchange for these connection types
                    }
                    default -> rc = 25;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                rc = 29;
            } finally {
                // A readOnly request always ends as 1, and its readOnly and dirty flags are
                // cleared, even when the exchange failed or threw.
                if (req.readOnly) {
                    req.readOnly = false;
                    req.dirty = false;
                    rc = 1;
                }
            }
        }
        return rc;
    }

    /**
     * Entry point for one request; see the overview for the chain. A null request returns 31 at
     * once without touching any name, and an exception anywhere in the chain gives 20. Afterwards,
     * any status other than 1 or 11 is written into the request's name, so the UI shows an error
     * text in place of a value.
     */
    public final int runRequest(RegisterDevice req) {
        int rc = 1;
        if (inProgress.get()) {
            rc = 21;
        } else if (req != null) {
            inProgress.set(true);
            try {
                // Each step gets the previous status, so an open failure such as 39 passes through
                // awaitDevice and resolveStatus unchanged and reaches writeChannels, which still
                // updates channels, but without notify.
                rc = openDevice(req);
                rc = awaitDevice(rc, req);
                rc = resolveStatus(rc, req);
                writeChannels(rc, req);
            } catch (Exception ex) {
                ex.printStackTrace();
                rc = 20;
            } finally {
                inProgress.set(false);
            }
        } else {
            inProgress.set(false);
            rc = 31;
            return rc;
        }
        if (rc == 1 || rc == 11) {
        } else if (rc == 22) {
            try {
                // For 22 the shown text comes from the request's retryCount, not from rc.
                req.setName(AnalyticsLogger.getErrorText(context, req.retryCount), true);
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                    Log.d("Error 2343", ex.getMessage());
                } catch (Exception logEx) {
                    logEx.printStackTrace();
                }
            }
        } else {
            try {
                // Other codes are shown by status name with underscores turned into spaces.
                req.setName((com.google.common.base.EnumTables.statusName(rc)).replace("_", " "), true);
                if (ErrorCodes.ordinal(rc) == 37) {
                    AnalyticsLogger.sendMessage(1, MessageType.MSG_PERMISSION_REQUIRED, handler);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * Makes sure a port or socket exists before a request: it returns 1 when ready, 38 for a
     * serial port found but without permission, 39 for a port not found, 14 when building the
     * manager throws, and 33 or 5 for a Modbus host that is unreachable or fails to connect.
     * Connection types other than 0, 1 and 5 return 1 with nothing opened.
     */
    public final int openDevice(RegisterDevice req) {
        if (state == 5) return 1;

        try {
            switch (req.getConnectionType().ordinal()) {
                case 1, 5 -> {
                    int rc = 1;
                    try {
                        if (deviceManager == null)
                            deviceManager = new UsbSerialManager(context, handler);
                        SerialChipType chipChecked = SerialChipType.MAX;
                        int portIndex = -1;
                        try {
                            // If the host does not match a port, the name the manager resolves for
                            // it becomes the new host, it is lowercased and posted to the settings
                            // LiveData only when it differs, and the lookup is tried once more.
                            portIndex = deviceManager.findDeviceIndex(chipChecked, req.host);
                            if (portIndex < 0) {
                                String deviceName = deviceManager.resolveDeviceName(req.host);
                                if (!deviceName.isEmpty()) {
                                    req.setHost(deviceName);
                                    req.validateSettings();

                                    try {
                                        MutableLiveData live = dataSource.settings.value;
                                        deviceName = deviceName.toLowerCase(Locale.getDefault());
                                        if (!deviceName.equals(live.getValue()))
                                            live.postValue(deviceName);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                portIndex = deviceManager.findDeviceIndex(chipChecked, req.host);
                            }
                        } catch (Exception ex) {
                            // Lookup errors are swallowed; portIndex then stays -1, which gives
                            // 39.
                            ex.printStackTrace();
                        }
                        if (portIndex >= 0) {
                            if (!deviceManager.hasPermissionFor(req)) {
                                rc = 38;
                                // Dropping the shared manager on failure means the next request
                                // rebuilds it and looks up the port again.
                                deviceManager = null;
                            }
                        } else {
                            rc = 39;
                            deviceManager = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        rc = 14;
                    }
                    return rc;
                }
                case 0 -> {
                    int connState = ErrorCodes.ordinal(req.connectionState);
                    // Only requests whose connectionState maps to 1 through 4 are connected; other
                    // states fall through and return 1.
                    if (connState == 1
                            || connState == 2
                            || connState == 3
                            || connState == 4) {
                        if (channelManager == null)
                            channelManager = new ModbusClient(handler);
                        // autoReconnect records the outcome: false after an unreachable host or a
                        // failed sendRequest, true once the client is connected.
                        if (!channelManager.isConnected(req)) {
                            if (!ModbusClient.isReachable(req)) {
                                req.autoReconnect = false;
                                return 33;
                            }

                            if (!channelManager.sendRequest(timeoutMs, req)) {
                                req.autoReconnect = false;
                                return 5;
                            }
                        }
                        req.autoReconnect = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 14;
        }
        return 1;
    }

    /**
     * Copies the request's values into consecutive SensorChannel entries, starting at the channel
     * whose address equals req.baseAddress. The same pass also queues at most one committed edit
     * as req.pendingWrite. It returns at once for status 6 or when stopping.
     */
    public final void writeChannels(int data, RegisterDevice req) {
        if (data == 6 || (state == 5))
            return;

        // Only a fully successful request passes edited=true to updateValue, which then also
        // stamps lastEditTime.
        boolean notify = (data == 1);
        int reqChannelAddress = req.baseAddress;
        int freeChannelId = -1;
        int channelCount = 0;
        Double[] dataBuffer = req.values;
        // channelCount is read under the lock on the values array, so a length read from another
        // thread matches one array.
        synchronized (dataBuffer) {
            if (req.values != null)
                channelCount = req.values.length;
        }
        LiveData channels = FlowMeterViewModel.parameters;
        int channelsLength = channels == null ? -1 : ((List) channels.getValue()).size();
        LiveData rawData = FlowMeterViewModel.parameters;
        if (rawData != null) {
            // freeChannelId ends as the index of the first matching channel; e.g. addresses [100,
            // 200, 300] with baseAddress 200 give 1. With no match it ends as the last index, and
            // with an empty list it stays -1.
            for (Iterator it = ((List) rawData.getValue()).iterator(); it.hasNext(); ) {
                SensorChannel ic = (SensorChannel) it.next();
                freeChannelId++;
                if (ic.channelType.address == reqChannelAddress) {
                    break;
                }
            }
        }

        for (int i = 0; i < channelCount; i++) {
            // fact is the register address of value i; e.g. base 100, a data type of width 2 and i
            // = 3 give 106.
            int fact = req.baseAddress;
            int dataSize = ErrorCodes.ordinal(req.dataType);
            // register width of one value for the device's data type
            fact += (switch (dataSize) {
                case 4, 5, 10 -> 2;
                case 6, 11, 12 -> 4;
                default -> 1;
            }) * i;
            double parmVal = req.getValue(i);
            int channelIndex = i + freeChannelId;
            // Stops at the end of the channel list; with a null list channelsLength is -1, so the
            // first iteration already stops.
            if (channelIndex >= channelsLength) break;
            SensorChannel refChannel = FlowMeterViewModel.getParameter(channelIndex);
            if (refChannel == null) break;
            // A committed edit (writeState 3) takes priority over reading. It is queued as
            // req.pendingWrite and moved to state 4, even if building the task fails, so it is
            // queued only once. A negative regAddress clears any pending write. The request has
            // one write slot: while it is taken, a further committed edit waits for the next pass.
            if (refChannel.writeState == 3 && req.pendingWrite == null) {
                // reqChannelAddress is no longer needed for the lookup, so here it holds the write
                // target.
                reqChannelAddress = refChannel.regAddress;
                float paramVal = (float) refChannel.rawValue;
                int paramDataType = refChannel.ordinal;
                int paramAddr = refChannel.address;
                try {
                    if (reqChannelAddress >= 0) {
                        Float val = paramVal;
                        req.value = paramVal;
                        req.pendingWrite = new SelectionState(reqChannelAddress);
                        SelectionState writeTask = req.pendingWrite;
                        paramDataType = ErrorCodes.ordinal(paramDataType);
                        // Types 0 and 1 write a single holding register holding the value cut to
                        // an int; position is the channel's address, or one from getFunctionCode
                        // with 1 when that is -1. Other types encode the float with
                        // encodeRegisters and take their code from getFunctionCode with 2.
                        if (paramDataType == 0 || paramDataType == 1) {
                            writeTask.capacity = reqChannelAddress;
                            if (paramAddr == -1)
                                paramAddr = AnalyticsLogger.getFunctionCode(-1, reqChannelAddress, 1);
                            writeTask.position = paramAddr;
                            writeTask.bits = null;
                            writeTask.items = new RegisterValue[]{
                                    new HoldingRegister(val.intValue())
                            };
                        } else {
                            writeTask.items = AnalyticsLogger.encodeRegisters(req, paramVal);
                            writeTask.position = AnalyticsLogger.getFunctionCode(-1, reqChannelAddress, 2);
                        }
                        Log.i("Write Regs --", reqChannelAddress + "=" + paramVal);
                    } else {
                        req.pendingWrite = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                refChannel.writeState = 4;
            } else if (refChannel.channelType.address == fact) {
                Double parmVal2 = parmVal;
                // The two chart channels pack the request values into dataSource.buffer at offsets
                // 0 and 250; the second also posts busy=true, and both channels show 0.0.
                if (refChannel.channelType == RegisterId.ChartData1) {
                    req.packValues(0, dataSource.buffer);
                    parmVal2 = 0.0;
                } else if (refChannel.channelType == RegisterId.ChartData2) {
                    req.packValues(250, dataSource.buffer);
                    dataSource.busy.postValue(true);
                    parmVal2 = 0.0;
                } else if (req.dataType == 8) {
                    // For data type 8, the reply text stored by resolveStatus becomes the
                    // channel's label.
                    refChannel.label = req.name;
                }
                refChannel.updateValue(parmVal2, notify);
            }
        }
    }

    /**
     * Checks the link after openDevice, only for status 1. For serial types, a closed port first
     * starts a connect and keeps 1 (lastError becomes 0, so resolveStatus skips the exchange). The
     * next pass, if the port is still closed, returns 40 when at most 5 ms have passed since
     * lastCycleTime, or else 5 with lastError reset to -1. Unknown types and exceptions give 30.
     */
    public final int awaitDevice(int rc, RegisterDevice req) {
        try {
            if (state == 5) return rc;
            if (rc == 1) {
                switch (req.getConnectionType().ordinal()) {
                    case 1:
                    case 5: {
                        if (!deviceManager.checkOpen(req)) {
                            int lastError = req.lastError;
                            if (lastError < 0) {
                                ++req.lastError;
                                deviceManager.connectDevice(req);       //open ftdi usb device if not open..
                            } else {
                                ++req.lastError;
                                long time = this.lastCycleTime;
                                if ((System.currentTimeMillis() - time > 5)) {
                                    req.lastError = -1;
                                    rc = 5;
                                } else
                                    rc = 40;
                            }
                        } else {
                            // An open port clears the pending-connect marker, so resolveStatus
                            // exchanges again.
                            if (req.lastError >= 0)
                                req.lastError = -1;
                            req.autoReconnect = true;
                            rc = 1;
                        }
                        break;
                    }
                    case 0: {
                        if (!channelManager.isConnected(req)) {
                            rc = 5;
                            req.autoReconnect = false;
                        } else {
                            req.autoReconnect = true;
                            rc = 1;
                        }
                        break;
                    }
                    case 3:
                    case 7:
                        break;
                    default:
                        rc = 30;
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            rc = 30;
        }
        return rc;
    }

    @Override
    public final void run() {
        super.run();
        // State 2 lasts for the first pass; resolveStatus exchanges nothing until it becomes 4.
        state = 2;
        AnalyticsLogger.sendMessage(1, MessageType.MSG_COMM_STARTING, handler);
        lastCycleTime = System.currentTimeMillis();
        FlowMeterViewModel v = dataSource;
        Vector<RegisterDevice> devices = v.connections;
        SerialSettings adv = v.settings;
        long delay = 0;
        int rc = 1;
        int i = 0;

        if (devices == null)
            v.openConnections();
        devices = v.connections;
        if (devices != null) {
            while (state != 5 && devices.size() > 0 && !isInterrupted()) {
                try {
                    // delay starts at 0, so the first pass sleeps 500 ms; a later pass skips the
                    // sleep when the previous one took 10 ms or more.
                    if (delay < 10)
                        Thread.sleep(500);
                    // New settings are applied to every device and both managers are dropped, so
                    // the next open reconnects with them; a connect pending on the dropped manager
                    // is forgotten.
                    if (adv.dirty) {
                        RegisterDevice dev;
                        for (Iterator<RegisterDevice> it = devices.iterator(); it.hasNext(); ) {
                            dev = it.next();
                            adv.applyTo(dev);
                            // Resetting lastError makes awaitDevice start a fresh connect with the
                            // new settings.
                            dev.lastError = -1;
                        }
                        adv.dirty = false;
                        if (channelManager != null) {
                            channelManager.deactivate2();
                            channelManager = null;
                        }
                        if (deviceManager != null) {
                            // Ports are closed only when the manager reports the chip type passed
                            // here as connected; the manager is dropped either way.
                            if (deviceManager.isConnected(SerialChipType.FTDI))
                                deviceManager.closePorts();
                            deviceManager = null;
                        }
                    }
                    // rc becomes 20 for the pass as soon as any request in it fails.
                    rc = 1;
                    cycleCount = dataSource.index;
                    lastCycleTime = System.currentTimeMillis();
                    // Device 1 is polled at most every 500 ms, and only while the view model's
                    // index is 0; device 0 is polled every 1700 ms whatever the index; devices 2
                    // and 3 are polled on every pass once the index is at least 2.
                    if (cycleCount == 0 && lastCycleTime - lastSlowPollTime > 500) {
                        lastSlowPollTime = lastCycleTime;
                        i = runRequest(devices.get(1));
                        if (i != 1)
                            rc = 20;
                    }
                    if (lastCycleTime - lastFastPollTime > 1700) {
                        lastFastPollTime = lastCycleTime;
                        i = runRequest(devices.get(0));
                        if (i != 1)
                            rc = 20;
                    }
                    if (cycleCount >= 2) {
                        // poll the remaining devices once the index reaches 2
                        for (int k = 2; k <= 3; k++) {
                            i = runRequest(devices.get(k));
                            if (i != 1)
                                rc = 20;
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    // Thread.sleep clears the interrupt flag when it throws, so it is set again
                    // here to make the while condition end the loop.
                    interrupt();
                }
                // Time spent since the pass began; only values over 10 ms are reported through
                // statusData.
                delay = System.currentTimeMillis() - lastCycleTime;
                if (delay > 10) {
                    v.statusData.postValue((long) (int) delay);
                }
                if (state == 2) {
                    state = 4;
                    AnalyticsLogger.sendMessage(1, MessageType.MSG_COMM_RUNNING, handler);     //Running!
                }
                if (rc == 1) {
                    pendingRetry = false;
                } else {
                    pendingRetry = true;
                }
            }
        }
        // Reached whenever the loop ends, whether by stop, interrupt, an empty list or a null
        // list.
        state = 6;
        AnalyticsLogger.sendMessage(1, MessageType.MSG_COMM_STOPPED, handler);     //..stopped
    }
}
