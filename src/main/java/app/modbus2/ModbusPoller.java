/*
 * Polls the points in ModbusMonitor.monitorPoints on its own low-priority thread and passes the
 * results to the loggers. run() walks the point list pass after pass. For each point, pollDevice
 * calls openConnection to find or open the link, checkPending to confirm the link is up, and
 * processStatus to exchange one request (exchangeBle carries the GATT case), then turns the final
 * status into the point's text. Each of these steps passes an int status to the next, and any
 * status other than 1 makes the later steps skip their work. Between passes, run hands one queued
 * settings write to a BLE point, and when the log period has passed it calls saveSamples, which
 * feeds a CSV file, a sheets row queue, an uploader queue and the MQTT view model. The state field
 * runs from 1 to 6 as the thread starts, polls and ends. ModbusMonitor.commRunning holds back the
 * next pass until the last results are picked up.
 */
package app.modbus2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import app.csvlog.CsvLogWriter;
import app.message.MessageType;
import app.sheets.SheetsWriter;

import net.wimpi.modbus.util.SerialParameters;

import pub.devrel.easypermissions.EasyPermissions;

import ui.mqtt.MqttViewModel;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

// Background thread that polls every Modbus device in turn and hands the results to the loggers.
public final class ModbusPoller extends Thread {
    /**
     * Static, so every poller shares one USB manager. openConnection creates it when it first
     * meets a USB point (link ordinals 1 and 5), and checkPending and processStatus call it
     * directly for those same link types.
     */
    public static app.terminal.UsbSerialManager sharedManager = null;
    public boolean active = true;
    public boolean csvLogging = false;
    /**
     * Scratch text for the most recent row. The file path and the sheets path in saveSamples each
     * rebuild it, so its content depends on which sink ran last.
     */
    public String csvLine = "";
    public long cycleCount = 0;
    public long loopStart = 0;
    /**
     * Holds the loopStart of the last pass that was due to log. The constructor seeds it with the
     * period itself, so that the first pass's loopStart, an epoch time, is already far past it.
     */
    public long lastLogTime = -1;
    /**
     * Spaces out the USB permission message that run sends on status 38 to at most one every 5000
     * ms.
     */
    public long lastErrorTime = -1;
    public boolean dbLogging = false;
    public boolean finished = false;
    /**
     * Lifecycle marker: 1 when built, 2 and 3 while run starts, 4 inside a pass, 5 once the loop
     * has ended, and 6 after shutdown. While it is 5, openConnection, checkPending and
     * processStatus return at once.
     */
    public int state = 1;
    /**
     * Holds SelectionState writes from the settings panel. run takes at most one of them per pass.
     */
    public final LinkedList requestQueue = new LinkedList();
    public final Handler uiHandler;
    public Context context = null;
    public BluetoothAdapter bluetoothAdapter;
    public boolean useBluetooth = false;
    public app.bluetooth.dialog.BluetoothModbusClient tcpDriver = null;
    public volatile ArrayList items = new ArrayList<>();
    /**
     * Counts the polls that ended with status 1 or 11, while cycleCount counts every pollDevice
     * call that gets past the null check. Both go out with each sendStatus and are zeroed by
     * resetCounters or resetStats.
     */
    public long requestCount = 0;
    /**
     * The logging period in milliseconds. It is read as minutes from preferences, so "5" becomes
     * 300000. If the preference is missing or unparseable, the -1 default yields -60000.
     */
    public long logPeriod = -1;
    /**
     * Spaces status broadcasts inside a pass to at most one every 500 ms.
     */
    public long lastBroadcast = 0;
    public app.terminal.BluetoothTerminal connection = null;
    public boolean useGoogleSheets = false;
    public SheetsWriter csvWriter = null;
    public androidx.appcompat.widget.ThingSpeakWriter thingSpeakWriter = null;
    public MqttViewModel dataLogger = null;
    public CsvLogWriter logFileManager = null;
    public app.terminal.ModbusClient serialDriver = null;
    /**
     * When true, each pass stops before polling its first point, but the pass still logs and marks
     * its results as ready.
     */
    public boolean pollEnabled = false;
    /**
     * Sent as the unit argument to the serial, USB and classic Bluetooth exchanges. On the GATT
     * path, processStatus passes it as exchangeBle's timeoutMs.
     */
    public int unitId = 0;
    /**
     * A one-shot flag, like resetStats below. The next pass clears it and zeroes both poll
     * counters.
     */
    public boolean resetCounters = false;
    /**
     * Sleep in ms before each pass. loopDelayMs is the sleep before each point within a pass.
     */
    public int pollDelayMs = 10;
    public int loopDelayMs = 30;
    public boolean resetStats = false;
    public boolean btInsecure = false;
    /**
     * Bytes that ModbusMonitor's BLE link receives while this poller runs.
     */
    public final ConcurrentLinkedQueue rxBuffer = new ConcurrentLinkedQueue();
    /**
     * Set by pollDevice for the whole of one poll, so that a second caller gets status 21 instead
     * of starting a parallel exchange. run checks it before calling.
     */
    public final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Installed on the SheetsWriter thread that saveSamples starts, so exceptions on that thread
     * come here.
     */
    public final androidx.appcompat.app.WorkerExceptionHandler exceptionHandler = new androidx.appcompat.app.WorkerExceptionHandler(this, 2);
    /**
     * A restart request becomes restarted == true for exactly one pass. The pass after that clears
     * it again.
     */
    public boolean restartRequested = false;
    public boolean restarted = false;
    public long lastRealtime = 0;
    /**
     * The wall time at which the last pass finished. run measures the 10 s wait for commRunning
     * from it.
     */
    public long lastPollEnd = 0;

    /**
     * Leaves the thread in state 1 with the name "ModbusPoll" and minimum priority. It reads two
     * preferences from the app context, and a failure in either keeps that setting's default.
     * Example: a stored period of "5" sets both logPeriod and lastLogTime to 300000. The first
     * pass then sees loopStart - 300000 > 300000 and logs at once.
     */
    public ModbusPoller(Handler handler, Context context, MqttViewModel dataLogger) {
        this.useGoogleSheets = false;
        long logPeriod = -1;
        this.logPeriod = logPeriod;
        this.lastLogTime = logPeriod;
        SystemClock.elapsedRealtime();
        SystemClock.elapsedRealtime();
        this.state = 1;
        this.uiHandler = handler;
        super.setName("ModbusPoll");
        super.setPriority(MIN_PRIORITY);
        this.restarted = false;
        this.context = context;
        this.finished = false;
        try {
            ByteBuffer buffer = AnalyticsLogger.buffer;
            try {
                this.useGoogleSheets = AnalyticsLogger.getPreferences(context.getApplicationContext()).getBoolean(context.getString(R.string.Pref_UseGoogleSheets), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                logPeriod = Long.valueOf(AnalyticsLogger.getPreferences(context.getApplicationContext()).getString(context.getString(R.string.Pref_CSVFileLogPeriod), "")).longValue();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // The minutes-to-ms conversion also runs on the -1 fallback, giving -60000. That makes
            // every pass due but keeps file writing off, since saveSamples is asked for a file
            // only when the period is positive.
            this.lastLogTime = this.logPeriod = logPeriod * 60 * 1000;
            this.dataLogger = dataLogger;
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    // One line of the CSV data log: the time, then each point's value.
    public static String buildCsvLine() {
        // Locale.US keeps the timestamp's digits and separators fixed whatever the device locale
        // is. Each column is a point's name field, in monitorPoints order, with no quoting, so a
        // comma inside a name adds a column.
        StringBuilder line = new StringBuilder(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        for (Object point : ModbusMonitor.monitorPoints) {
            line.append(',').append(((RegisterDevice) point).name);
        }
        return line.toString();
    }

    /**
     * Drives four sinks, each guarded by its own try, so that a failure in one does not stop the
     * later ones. The flags arrive from run in the order (file due, useGoogleSheets, csvLogging,
     * dbLogging). So writeCsv feeds the SheetsWriter row queue, and uploadSheets feeds the
     * uploader queue.
     */
    public final void saveSamples(boolean writeFile, boolean writeCsv, boolean uploadSheets, boolean writeDatabase) {
        if (writeFile) {
            try {
                if (ModbusMonitor.monitorPoints != null) {
                    // Nothing is written when monitorPoints is null. Otherwise the line is rebuilt
                    // for every call.
                    this.csvLine = buildCsvLine();
                    try {
                        // The writer is created on first use, and its file name is published in
                        // ModbusMonitor.logFileName.
                        if (this.logFileManager == null) {
                            CsvLogWriter newLogFile = new CsvLogWriter(this.context, Boolean.FALSE);
                            this.logFileManager = newLogFile;
                            String name = ((File) newLogFile.file).getName();
                            if (name != null) {
                                ModbusMonitor.logFileName = name;
                            }
                        }
                        CsvLogWriter logFile = this.logFileManager;
                        if (logFile != null) {
                            String line = this.csvLine;
                            if (!(line == null ? true : line.isEmpty())) {
                                // writeLine is given the period and returns a file name. When that
                                // name is non-empty and differs from the shared one, logFileName
                                // is updated to match.
                                String fileName = logFile.writeLine(this.csvLine, this.logPeriod);
                                if (!fileName.isEmpty() && !fileName.equals(ModbusMonitor.logFileName)) {
                                    ModbusMonitor.logFileName = fileName;
                                }
                            }
                        }
                    } catch (Exception e2) {
                        // A failed write drops the writer, so the next due call creates a new file
                        // writer.
                        this.logFileManager = null;
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        if (writeCsv && writeCsv) {
            try {
                // Started once, on its own thread with the poller's exception handler. It is
                // replaced only after it stops running.
                if (this.csvWriter == null) {
                    SheetsWriter newWriter = new SheetsWriter(this.uiHandler, this.context);
                    this.csvWriter = newWriter;
                    newWriter.setUncaughtExceptionHandler(this.exceptionHandler);
                    this.csvWriter.start();
                }
                SheetsWriter writer = this.csvWriter;
                if (writer != null) {
                    // The row starts empty and gets a leading comma plus one field per point.
                    // Example: with points a, b and c, where b is not connected, the row is
                    // ",a,,c".
                    this.csvLine = "";
                    if (writer.running.get()) {
                        for (RegisterDevice device : (Vector<RegisterDevice>) ModbusMonitor.monitorPoints) {
                            String value = "";
                            // A point contributes its name only while its link counts as connected
                            // (autoReconnect), it is not hidden, and it has no pending retry.
                            // Otherwise its column is left empty.
                            if (device.autoReconnect && !device.isHidden() && device.retryCount <= 0) {
                                value = device.name;
                            }
                            this.csvLine += "," + value;
                        }
                        String line = this.csvLine;
                        ByteBuffer buffer = AnalyticsLogger.buffer;
                        if (!(line == null ? true : line.isEmpty())) {
                            SheetsWriter target = this.csvWriter;
                            String rowText = this.csvLine;
                            target.getClass();
                            try {
                                LinkedList rows = target.rowQueue;
                                // A missing queue is created here, but this row is not added. Once
                                // the queue holds 1024 rows, further rows are dropped until the
                                // writer drains it.
                                if (rows == null) {
                                    LinkedList newRows = new LinkedList();
                                    target.rowQueue = newRows;
                                    newRows.clear();
                                } else if (rows.size() < 1024) {
                                    target.rowQueue.add(rowText);
                                }
                            } catch (Exception e4) {
                                e4.printStackTrace();
                            }
                        }
                    } else {
                        // Once the writer thread has stopped running, it is shut down and
                        // forgotten, so the next call starts a fresh one.
                        this.csvWriter.shutdown();
                        this.csvWriter = null;
                    }
                }
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        }
        if (uploadSheets) {
            try {
                if (this.thingSpeakWriter == null) {
                    this.thingSpeakWriter = new androidx.appcompat.widget.ThingSpeakWriter(this.uiHandler, this.context, "");
                }
                androidx.appcompat.widget.ThingSpeakWriter uploader = this.thingSpeakWriter;
                if (uploader != null) {
                    if (uploader.running.get()) {
                        // Each of the first eight points' name is stored under its 1-based
                        // position. An empty point list leaves record null.
                        records.RecordRow record = null;
                        records.RecordRow newRecord = new records.RecordRow();
                        Vector devices = ModbusMonitor.monitorPoints;
                        if (!devices.isEmpty()) {
                            int index = 0;
                            for (RegisterDevice device : (Vector<RegisterDevice>) devices) {
                                // only the first eight values go into a sheet row
                                if (++index > 8) {
                                    break;
                                }
                                newRecord.put(device.name, index);
                            }
                            record = newRecord;
                        }
                        try {
                            BlockingQueue queue = uploader.queue;
                            // The record is added only while the uploader still runs and at least
                            // two slots are free, so one slot stays free.
                            if (queue != null && uploader.running.get() && queue.remainingCapacity() > 1) {
                                queue.add(record);
                            }
                        } catch (Exception e6) {
                            e6.printStackTrace();
                        }
                    } else {
                        // A stopped uploader gets queueSampleOrFinish(true) and is dropped, so the
                        // next call builds a new one.
                        uploader.queueSampleOrFinish(true);
                        this.thingSpeakWriter = null;
                    }
                }
            } catch (Exception e7) {
                e7.printStackTrace();
            }
        }
        try {
            if (writeDatabase && this.dataLogger != null) {
                // Chooses by the ordinal of the view model's connection state. Ordinals 0, 3, 5
                // and 6 each queue one value. Every other ordinal returns without queuing
                // anything.
                int loggerMode = codes.ErrorCodes.ordinal(MqttViewModel.connectionState);
                if (loggerMode != 0) {
                    if (loggerMode != 3) {
                        if (loggerMode == 5 || loggerMode == 6) {
                            this.dataLogger.queueRandomValue();
                            return;
                        }
                        return;
                    }
                    this.dataLogger.getClass();
                }
                this.dataLogger.queueRandomValue();
            }
        } catch (Exception e8) {
            e8.printStackTrace();
        }
    }

    /**
     * Performs the actual exchange, but only when the earlier steps returned 1. Any other incoming
     * status is returned unchanged. After the exchange, a positive retryCount gives 22, an empty
     * reply gives 26, and a reply is handed to setName.
     */
    public final int processStatus(int status, RegisterDevice device) {
        int i = status;
        if (this.state == 5) {
            return i;
        }
        if (i == 1) {
            try {
                try {
                    String response = "";
                    switch (device.getConnectionType().ordinal()) {
                        case 0:
                            // The serial driver is the one that openConnection created for link
                            // ordinal 0.
                            response = this.serialDriver.exchange(device);
                            if (device.retryCount > 0) {
                                i = 22;
                                break;
                            } else {
                                if (response.isEmpty()) {
                                    i = 26;
                                    break;
                                }
                                // The second argument is true only while run is inside a pass
                                // (state 4).
                                device.setName(response, this.state == 4);
                                break;
                            }
                        case 1:
                        case 5:
                            // A USB link that is not open gives 40 while a connect is in progress
                            // (lastError >= 0), else 5. This break skips the retry and reply
                            // checks.
                            if (!sharedManager.checkOpen(device)) {
                                if (device.lastError >= 0) {
                                    i = 40;
                                } else {
                                    i = 5;
                                }
                                break;
                            }
                            response = sharedManager.exchangeFrame(this.unitId, device);
                            if (device.retryCount > 0) {
                                i = 22;
                                break;
                            } else {
                                if (response.isEmpty()) {
                                    i = 26;
                                    break;
                                }
                                device.setName(response, this.state == 4);
                                break;
                            }
                        case 3:
                        case 7:
                            // The Bluetooth branch is chosen by the ordinal of device.mode, which
                            // openConnection sets from the remote device type. Modes 0 and 3 send
                            // nothing, so their empty reply becomes 26, or 22 if a retry is
                            // pending.
                            switch (codes.ErrorCodes.ordinal(device.mode)) {
                                case 0:
                                    break;
                                case 1:
                                    // The classic client is used only while its guard flag is
                                    // clear. When the guard is set, no request is sent.
                                    if (this.tcpDriver != null && !((AtomicBoolean) this.tcpDriver.guard).get()) {
                                        response = this.tcpDriver.transact(this.unitId, device);
                                        break;
                                    }
                                    break;
                                case 2:
                                    // The context is cast to ModbusMonitor because the GATT link
                                    // and its write characteristic live on that activity.
                                    ModbusMonitor bleMonitor = (ModbusMonitor) this.context;
                                    if (bleMonitor.bleWrapper != null && bleMonitor.bleWrapper.connected && bleMonitor.writeCharacteristic != null) {
                                        response = exchangeBle(bleMonitor, this.unitId, device);
                                        break;
                                    } else {
                                        // The 5 set here, like the 30 set under default, passes
                                        // through the retry and reply checks below. So with
                                        // retryCount 0 and no reply, the method returns 26.
                                        i = 5;
                                        break;
                                    }
                                case 3:
                                    break;
                                default:
                                    i = 30;
                                    break;
                            }
                            if (device.retryCount > 0) {
                                i = 22;
                                break;
                            } else {
                                if (response.isEmpty()) {
                                    i = 26;
                                    break;
                                }
                                device.setName(response, this.state == 4);
                                break;
                            }
                        // The link types with no exchange return 25.
                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        default:
                            i = 25;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A pending write that failed is cleared as done, but reported as 29 like
                    // any other failed request.
                    if (device.readOnly) {
                        device.readOnly = false;
                        device.dirty = false;
                    }
                    return 29;
                }
            } catch (Throwable t) {
                // A Throwable that is not an Exception still clears the pending-write flags before
                // it propagates.
                if (device.readOnly) {
                    device.readOnly = false;
                    device.dirty = false;
                }
                throw t;
            }
            // a finished write always counts as a successful poll
            if (device.readOnly) {
                device.readOnly = false;
                device.dirty = false;
                i = 1;
            }
        }
        return i;
    }

    /**
     * One request over the monitor's GATT link: the frame goes out on its write characteristic, and
     * the bytes the module notifies (ModbusMonitor.appendRxBytes puts them in rxBuffer) are
     * gathered until they make a frame with a good CRC or timeoutMs passes. The reply is decoded as
     * on the other serial links; "" when none came or the device answered with an error.
     */
    public final String exchangeBle(ModbusMonitor monitor, int timeoutMs, RegisterDevice device) throws InterruptedException {
        // Without a request frame, nothing is written and the method returns "".
        byte[] request = app.codec.FrameCodec.buildRequest(device);
        if (request == null || request.length <= 0) {
            return "";
        }
        // Clearing the buffer first keeps late bytes from an earlier reply out of this frame.
        this.rxBuffer.clear();
        monitor.writeCharacteristic.setValue(request);
        monitor.bleWrapper.gatt.writeCharacteristic(monitor.writeCharacteristic);
        // 256 bytes is the largest Modbus RTU frame. If more bytes arrive without a matching CRC,
        // the index overflows and processStatus reports 29.
        byte[] reply = new byte[256];
        int length = 0;
        long start = System.currentTimeMillis();
        // Wall time bounds the wait. When no byte is queued, the loop sleeps 5 ms before polling
        // again.
        while (System.currentTimeMillis() - start < timeoutMs) {
            Byte received = (Byte) this.rxBuffer.poll();
            if (received == null) {
                Thread.sleep(5L);
                continue;
            }
            reply[length++] = received;
            // Five bytes is the shortest frame: address, function code, exception code and two CRC
            // bytes. So the CRC is checked only from there on, after every byte.
            if (length >= 5) {
                // A CRC run over a whole frame, CRC included, yields zero.
                int[] crc = io.modbus.CrcUtils.calculateCrc(length, reply);
                if (crc[0] == 0 && crc[1] == 0) {
                    break;
                }
            }
        }
        // No bytes at all pause the point. Any bytes, even a partial frame left when the timeout
        // ended, unpause it and go on to decoding.
        if (length <= 0) {
            device.setPaused(true);
            return "";
        }
        byte[] frame = java.util.Arrays.copyOf(reply, length);
        device.touchTimestamps();
        device.setPaused(false);
        net.wimpi.modbus.msg.ModbusMessage message = null;
        try {
            // A parse failure leaves message null, and null is what updateRetryCount then
            // receives.
            message = AnalyticsLogger.parseResponse(device.connectionState, frame.length, frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A positive retry count returns "". processStatus then reports 22 and pollDevice shows
        // the error text.
        if (device.updateRetryCount(message) > 0) {
            return "";
        }
        return app.codec.FrameCodec.decodeResponse(frame, device, message);
    }

    /**
     * Runs one point through openConnection, checkPending and processStatus, and turns the status
     * into what the point shows. A poll already running gives 21, a null point gives 31, a paused
     * monitor gives 9, and an exception while polling gives 20. The finally block clears busy on
     * every path that set it.
     */
    public final int pollDevice(RegisterDevice device) {
        int i;
        if (!this.busy.get()) {
            if (device == null) {
                this.busy.set(false);
                return 31;
            }
            i = 1;
            try {
                this.busy.set(true);
                if (ModbusMonitor.paused) {
                    i = 9;
                } else {
                    try {
                        int openStatus = openConnection(device.getConnectionType(), device);
                        int pendingStatus = checkPending(openStatus, device);
                        i = processStatus(pendingStatus, device);
                        try {
                            if (i != 1 && this.state != 5) {
                                device.getConnectionType().ordinal();
                            }
                        } catch (Exception e) {
                            i = 29;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        i = 20;
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            } finally {
                this.busy.set(false);
            }
        } else {
            i = 21;
        }
        // Counted even for the busy (21) case. The null case (31) has already returned and is not
        // counted.
        this.cycleCount++;
        if (i == 1 || i == 11) {
            long cycleCount;
            try {
                requestCount++;
                cycleCount = this.cycleCount;
            } catch (Exception e4) {
                e4.printStackTrace();
                return i;
            }
            try {
                String.valueOf(cycleCount);
                // Mapped types 0, 1, 4, 5, 6 and 9 keep their display text, and every other type
                // has it cleared.
                switch (device.getMappedDataType()) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                        device.displayText = device.displayText;
                        break;
                    default:
                        device.displayText = "";
                        break;
                }
            } catch (Exception e5) {
            }
            return i;
        } else if (i == 22) {
            try {
                // The error text is chosen from the point's retryCount.
                device.setName(AnalyticsLogger.getErrorText(this.context, device.retryCount), this.state == 4);
            } catch (Exception e5) {
                try {
                    e5.printStackTrace();
                    Log.d("Error 2343", e5.getMessage());
                } catch (Exception e6) {
                    e6.printStackTrace();
                }
            }
        } else {
            try {
                // Every other status shows its enum name, with underscores turned into spaces; for
                // example, A_B becomes "A B".
                device.setName(com.google.common.base.EnumTables.statusName(i).replace("_", " "), this.state == 4);
            } catch (Exception e7) {
                e7.printStackTrace();
            }
        }
        return i;
    }

    /**
     * Finds or opens the transport for a point and returns 1 when the exchange may go ahead.
     * Passing SerialChipType.MAX means "use the point's own connection type". Failures map to
     * distinct status codes, and an exception gives 14.
     */
    public final int openConnection(SerialChipType transport, RegisterDevice device) {
        if (this.state == 5) {
            return 1;
        }
        SerialChipType maxType;
        int ordinal;
        try {
            maxType = SerialChipType.MAX;
            ordinal = (transport == maxType ? device.getConnectionType() : transport).ordinal();
        } catch (Exception e) {
            e.printStackTrace();
            return 14;
        }
        Handler handler = this.uiHandler;
        Context context_ = this.context;
        String msgLine = "";
        switch (ordinal) {
            case 0:
                try {
                    int protocol = codes.ErrorCodes.ordinal(device.connectionState);
                    // Only protocol ordinals 1 to 4 need the serial driver. Any other protocol is
                    // treated as ready.
                    if (protocol != 1 && protocol != 2 && protocol != 3 && protocol != 4) {
                        return 1;
                    }
                    if (this.serialDriver == null) {
                        this.serialDriver = new app.terminal.ModbusClient(handler);
                    }
                    if (this.serialDriver.isConnected(device)) {
                        return 1;
                    }
                    if (app.terminal.ModbusClient.isReachable(device)) {
                        // A reachable point that is not yet connected is connected by sending a
                        // request. If that send fails, the result is 5.
                        if (this.serialDriver.sendRequest(this.unitId, device)) {
                            return 1;
                        }
                        return 5;
                    }
                    return 33;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return 14;
                }
            case 3:
            case 7:
                try {
                    // 38 is kept when location permission is missing. Bluetooth turned off in
                    // settings gives 7, and an adapter that is disabled gives 43.
                    int status = 38;
                    if (this.useBluetooth) {
                        if (this.bluetoothAdapter == null) {
                            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        }
                        if (this.bluetoothAdapter.isEnabled()) {
                            boolean granted;
                            if (context_ != null) {
                                try {
                                    granted = EasyPermissions.hasPermissions(context_, ModbusMonitor.finePermissions);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    granted = false;
                                }
                            } else {
                                granted = false;
                            }
                            if (granted) {
                                int linkStatus = 1;
                                String address = device.host;
                                // Before a device type is read, an invalid address gives 32 and an
                                // active discovery gives 41.
                                if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
                                    linkStatus = 32;
                                } else if (this.bluetoothAdapter.isDiscovering()) {
                                    linkStatus = 41;
                                } else {
                                    int type = this.bluetoothAdapter.getRemoteDevice(address).getType();
                                    // device.mode is stored as the platform device type plus one:
                                    // unknown gives 1 (also reported as 44), classic gives 2, LE
                                    // gives 3 and dual gives 4. Any other type gives 30.
                                    if (type == 0) {
                                        if (device.mode != 1) {
                                            device.mode = 1;
                                        }
                                        linkStatus = 44;
                                    } else if (type == 1) {
                                        if (device.mode != 2) {
                                            device.mode = 2;
                                        }
                                    } else if (type == 2) {
                                        if (device.mode != 3) {
                                            device.mode = 3;
                                        }
                                    } else if (type != 3) {
                                        linkStatus = 30;
                                    } else {
                                        if (device.mode != 4) {
                                            device.mode = 4;
                                        }
                                    }
                                }
                                status = linkStatus;
                            }
                        } else {
                            status = 43;
                        }
                    } else {
                        status = 7;
                    }
                    codec.CodecRegistry.INSTANCE.getClass();
                    SerialParameters func = new SerialParameters();
                    String name = "None".toLowerCase();
                    name.equals("none");
                    name.equals("even");
                    name.equals("odd");
                    // The framing follows the connectionState ordinal: 5 is ascii, 6 is rtu and 7
                    // is bin. Any other ordinal returns 8, which replaces the link status worked
                    // out above.
                    int i2 = codes.ErrorCodes.ordinal(device.connectionState);
                    if (i2 == 5) {
                        msgLine = "ascii";
                    } else if (i2 == 6) {
                        msgLine = "rtu";
                    } else {
                        if (i2 != 7) {
                            return 8;
                        }
                        msgLine = "bin";
                    }
                    func.setEncoding(msgLine);
                    return status;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 14;
                }
            case 1:
            case 5:
                try {
                    if (sharedManager == null) {
                        sharedManager = new app.terminal.UsbSerialManager(context_, handler);
                    }
                    int result = -1;
                    try {
                        // If the host does not match a port, it is resolved to an interface name.
                        // The point's host, state and connection type are then updated to that
                        // interface before the lookup is tried once more.
                        result = sharedManager.findDeviceIndex(maxType, device.host);
                        if (result < 0) {
                            String iface = sharedManager.resolveDeviceName(device.host);
                            if (!iface.isEmpty()) {
                                device.setHost(iface);
                                device.updateState();
                                device.applyConnectionType(sharedManager.getPortInfo(iface));
                            }
                            result = sharedManager.findDeviceIndex(maxType, device.host);
                        }
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                    if (result >= 0) {
                        // A found port without USB permission gives 38, which makes run send the
                        // permission message. A port that cannot be found gives 39.
                        return sharedManager.hasPermissionFor(device) ? 1 : 38;
                    }
                    return 39;
                } catch (Exception e5) {
                    e5.printStackTrace();
                    return 14;
                }
            case 2:
            case 4:
            case 6:
            case 8:
            default:
                return 1;
        }
    }

    /**
     * Confirms that the link opened by openConnection is actually connected, and keeps each
     * point's autoReconnect flag, which the sheets row reads, in step with its link. Only an
     * incoming 1 is checked. Any exception ends in 30.
     */
    public final int checkPending(final int resultCode, final RegisterDevice device) {
        int i = resultCode;
        try {
            if (this.state == 5) {
                return i;
            }
            if (i != 1) {
                return i;
            }
            try {
                switch (device.getConnectionType().ordinal()) {
                    case 0:
                        // As on the Bluetooth links below, the point counts as connected while its
                        // link is (the Google Sheets row takes only connected points' values).
                        if (this.serialDriver.isConnected(device)) {
                            device.autoReconnect = true;
                            return 1;
                        }
                        device.autoReconnect = false;
                        return 5;

                    case 1:
                    case 5:
                        if (!sharedManager.checkOpen(device)) {
                            // A USB port that is not open is asked to connect, and the method
                            // still returns 1. processStatus then sees the port closed and returns
                            // 40 or 5.
                            sharedManager.connectDevice(device);
                            return i;
                        }
                        return 1;

                    case 3:
                    case 7:
                        String mac = device.host;
                        switch (codes.ErrorCodes.ordinal(device.mode)) {
                            case 0:
                                return i;

                            case 1:
                                if (this.tcpDriver == null) {
                                    // Built once, for the first classic point's address. Its first
                                    // session takes autoReconnect from this.active.
                                    app.bluetooth.dialog.BluetoothModbusClient newDriver = new app.bluetooth.dialog.BluetoothModbusClient(this.context, this.uiHandler, mac, false);
                                    this.tcpDriver = newDriver;
                                    boolean active = this.active;
                                    app.bluetooth.dialog.BluetoothSession newChannel = newDriver.getDevice(mac);
                                    if (newChannel != null) {
                                        newChannel.autoReconnect = active;
                                    }
                                }
                                app.bluetooth.dialog.BluetoothModbusClient driver = this.tcpDriver;
                                boolean connected;
                                try {
                                    app.bluetooth.dialog.BluetoothSession channel = driver.getDevice(mac);
                                    if (channel != null) {
                                        int channelState;
                                        // The session state is read under the session's lock, and
                                        // 9 counts as connected.
                                        synchronized (channel) {
                                            channelState = channel.state;
                                        }
                                        connected = channelState == 9;
                                    } else {
                                        connected = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    connected = false;
                                }
                                if (connected) {
                                    device.autoReconnect = true;
                                    device.lastError = -1;
                                    device.connectStartTime = System.currentTimeMillis();
                                    return i;
                                }
                                // lastError -1 means no connect is in progress. Example: a connect
                                // starts at t=0 and returns 40, a check at t=4000 still gives 40,
                                // and at t=10500 the state resets to -1 so the next check starts a
                                // new connect.
                                if (device.lastError == -1) {
                                    device.lastError = 1;
                                    device.connectStartTime = System.currentTimeMillis();
                                    this.tcpDriver.connect(mac);
                                    return 40;
                                }
                                // still within the 10 s connect window
                                if (device.lastError >= 0 && System.currentTimeMillis() - device.connectStartTime < 10000) {
                                    i = 40;
                                } else {
                                    // Past the window the state is reset to -1, so the next call
                                    // issues a fresh connect. The status returned is 1 and the
                                    // device is marked not connected.
                                    device.lastError = -1;
                                }
                                break;

                            case 2:
                                // An LE device is reached through the monitor's GATT link, which
                                // the monitor connects itself.
                                ble.BleConnection link = ((ModbusMonitor) this.context).bleWrapper;
                                if (link != null && link.connected) {
                                    device.autoReconnect = true;
                                    device.lastError = -1;
                                    device.connectStartTime = System.currentTimeMillis();
                                    return i;
                                }
                                // Same timing as the classic branch, but no connect call is made,
                                // since the monitor owns the GATT link.
                                if (device.lastError == -1) {
                                    device.lastError = 1;
                                    device.connectStartTime = System.currentTimeMillis();
                                    return 40;
                                }
                                if (device.lastError >= 0 && System.currentTimeMillis() - device.connectStartTime < 10000) {
                                    i = 40;
                                } else {
                                    device.lastError = -1;
                                }
                                break;

                            case 3:
                                return i;

                            default:
                                return 30;
                        }
                        device.autoReconnect = false;
                        return i;
                    default:
                        return 30;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return 30;
    }

    @Override
    public final State getState() {
        return super.getState();
    }

    @Override
    public final void run() {
        super.run();
        int i = this.state;
        if (i == 2 || i == 3 || i == 4 || i == 5) {
            return;
        }
        try {
            this.state = 2;
            this.lastRealtime = SystemClock.elapsedRealtime();
            this.lastErrorTime = System.currentTimeMillis();
            this.state = 3;
            while (true) {
                Vector<RegisterDevice> vector = ModbusMonitor.monitorPoints;
                // The list is read again on each pass, so clearing monitorPoints ends the loop.
                if (vector.size() <= 0 || Thread.currentThread().isInterrupted()) {
                    break;
                }
                this.loopStart = System.currentTimeMillis();
                this.state = 4;
                try {
                    SystemClock.elapsedRealtime();
                    this.lastRealtime = SystemClock.elapsedRealtime();
                    if (this.resetCounters) {
                        this.resetCounters = false;
                        this.requestCount = 0;
                        this.cycleCount = 0;
                    }
                    // The statistics kept here are the poll counts that go to the UI.
                    if (this.resetStats) {
                        this.resetStats = false;
                        this.requestCount = 0;
                        this.cycleCount = 0;
                    }
                    if (this.restarted) {
                        this.restarted = false;
                    }
                    if (this.restartRequested) {
                        this.restarted = true;
                        this.restartRequested = false;
                    }
                    if (this.pollDelayMs > 0) {
                        Thread.sleep(this.pollDelayMs);
                    }
                    boolean z = false;
                    // commRunning is read under the ModbusMonitor class lock.
                    synchronized (ModbusMonitor.class) {
                        z = ModbusMonitor.commRunning.get();
                    }
                    if (z) {
                        // the last results have not been picked up yet; give up waiting after 10 s
                        if (System.currentTimeMillis() - this.lastPollEnd > 10 * 1000) {
                            ModbusMonitor.setCommRunning(false);
                        } else {
                            Thread.sleep(1000L);
                        }
                        // The pass is skipped here, and the check repeats each second until the
                        // flag clears or the 10 s limit clears it.
                        continue;
                    }
                    Log.i("Last Poll Time ", "  " + (System.currentTimeMillis() - this.lastPollEnd));
                    ModbusMonitor.setCommRunning(false);
                    // The settings panel's writes go out one per pass, each as the pending write
                    // of the point on the BLE link.
                    if (!this.requestQueue.isEmpty()) {
                        for (RegisterDevice point : vector) {
                            // Only a BLE point with no pending write can take one. If there is
                            // none, the write stays queued. readOnly set to true is what makes
                            // processStatus clear the write flags after the exchange.
                            if (point.getConnectionType() == SerialChipType.BLUETOOTH_BLE && point.pendingWrite == null) {
                                point.pendingWrite = (SelectionState) this.requestQueue.poll();
                                point.readOnly = true;
                                break;
                            }
                        }
                    }

                    ListIterator<RegisterDevice> it = vector.listIterator();
                    RegisterDevice current = null;
                    int pollResult = 1;
                    while (it.hasNext()) {
                        try {
                            // After the iterator restarts, current still holds the previous point,
                            // or null on the first step. So that point is polled again, or a null
                            // point returns status 31.
                            current = it.next();
                            // Status code 10 goes out with both counters, at most every 500 ms.
                            if (System.currentTimeMillis() - this.lastBroadcast > 500) {
                                AnalyticsLogger.sendStatus(this.requestCount, this.cycleCount, 10, this.uiHandler);
                                this.lastBroadcast = System.currentTimeMillis();
                            }
                        } catch (Exception e) {
                            // the device list changed underneath us, start over
                            it = ModbusMonitor.monitorPoints.listIterator();
                        }
                        if (this.loopDelayMs > 0) {
                            Thread.sleep(this.loopDelayMs);
                        }
                        if (this.pollEnabled) {
                            break;
                        }
                        // A point met while busy is set waits 100 ms and is skipped for this pass.
                        if (this.busy.get()) {
                            Thread.sleep(100L);
                        } else {
                            try {
                                Math.abs(this.lastRealtime - SystemClock.elapsedRealtime());
                                if (this.busy.get()) {
                                    Thread.sleep(500L);
                                } else {
                                    pollResult = pollDevice(current);
                                    // Status 38 comes from openConnection when a USB port lacks
                                    // permission. The message is sent at most every 5000 ms.
                                    if (pollResult == 38 && System.currentTimeMillis() - this.lastErrorTime > 5000) {
                                        this.lastErrorTime = System.currentTimeMillis();
                                        AnalyticsLogger.sendMessage(1, MessageType.MSG_PERMISSION_USB_CHECK, this.uiHandler);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (pollResult != 11) {
                                this.busy.get();
                            }
                        }
                    }
                    try {
                        long logPeriod = this.logPeriod;
                        // A pass logs once it starts more than logPeriod ms after the last log.
                        // With 300000, that is every five minutes or more. A negative period makes
                        // the test true on every pass; useGoogleSheets saves every pass too.
                        boolean due = this.loopStart - this.lastLogTime > logPeriod;
                        if (due || this.useGoogleSheets) {
                            // File writing runs only when the period is positive and a log is
                            // due. The remaining flags are passed through unchanged.
                            saveSamples(logPeriod > 0 && due, this.useGoogleSheets, this.csvLogging, this.dbLogging);
                            // lastLogTime moves only when the period test passed, so saves made
                            // only because useGoogleSheets is on do not delay the next file log.
                            if (due) {
                                this.lastLogTime = this.loopStart;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Marks this pass's results as ready. The next pass waits until the flag is
                    // cleared again.
                    ModbusMonitor.setCommRunning(true);
                    this.lastPollEnd = System.currentTimeMillis();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception within a pass ends the loop instead of skipping to the next
                    // pass.
                    break;
                }
            }
            this.state = 5;
        } catch (Exception ex) {
            Log.e("ModbusPoll Error::5", "Main loop exception - ".concat(String.valueOf(ex.getCause())));
        }
        new Thread(new androidx.activity.f_2(this, 18)).start();
        this.state = 6;
        // Reports the final counts with status code 4, where the passes used 10.
        AnalyticsLogger.sendStatus(this.requestCount, this.cycleCount, 4, this.uiHandler);
    }
}
