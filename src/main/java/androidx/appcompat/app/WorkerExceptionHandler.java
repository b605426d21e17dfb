package androidx.appcompat.app;

import android.util.Log;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;
import app.modbus2.ModbusPoller;
import app.sheets.SheetsWriter;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.ui.horizon.ui.MainHorizonActivity;

/**
 * Uncaught-exception handler of a worker thread; the case id says whose.
 * 1: ModbusMonitor's poller or server: both are marked stopped and MSG_THREAD_CRASH tells the
 * screen. 2: the poller's Sheets uploader: the poller drops it. 3: SheetsWriter, and 5:
 * MqttViewModel, set as the process default: the error is logged, reported for the writer's own
 * thread, and any other thread's goes on to the handler that was the default before. 6:
 * MainHorizonActivity's poll thread: MSG_THREAD_CRASH to its USB handler.
 */
public final class WorkerExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final Object owner;
    public final int id;
    public final Thread.UncaughtExceptionHandler previous;

    public WorkerExceptionHandler(Object owner, int id) {
        this.owner = owner;
        this.id = id;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(thread.getName(), "Uncaught exception", throwable);
        switch (id) {
            case 1:
                ModbusMonitor.commStarted = false;
                ModbusMonitor.serverRunning = false;
                AnalyticsLogger.sendMessage(0, MessageType.MSG_THREAD_CRASH, ((ModbusMonitor) owner).commHandler);
                break;
            case 2:
                ((ModbusPoller) owner).csvWriter = null;
                break;
            case 3:
                if (thread == owner) {
                    AnalyticsLogger.postMessage("ErrorWritingtoGoogleSheets", String.valueOf(throwable.getMessage()),
                            "ErrorMessageUser", "", MessageType.MSG_GOOGLE_SHEETS_ERROR,
                            ((SheetsWriter) owner).uiHandler);
                } else if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
                break;
            case 6:
                AnalyticsLogger.sendMessage(0, MessageType.MSG_THREAD_CRASH, ((MainHorizonActivity) owner).usbHandler);
                break;
            default:
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
                break;
        }
    }
}
