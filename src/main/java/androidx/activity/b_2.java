package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.widget.y_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.k1_2;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.m_2;

import app.modbus2.AdInitListener;
import app.modbus2.AdLogListener;
import app.AppUtil;
import app.bluetooth.dialog.BluetoothSession;
import com.Syrotor.Hubble.ActivityMMFree;
import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.Syrotor.ui.terminal.TerminalFragment;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.common.io.CharSource;
import com.google.firebase.installations.FirebaseInstallations;
import compat.ActivityRecreateSupport;
import compat.ActivityRecreator;
import compat.RecreateLifecycleCallbacks;
import app.common.Preconditions;
import app.message.MessageType;
import app.sheets.SheetsWriter;
import tasks.AsyncRequestTask;
import app.terminal.ModbusClient;
import app.terminal.UsbSerialManager;

import java.io.BufferedReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable that performs one of several actions on a target, selected by an id.
 */
public final class b_2 implements Runnable {
    public final int c;
    public final Object d;

    public b_2(Object target, int taskId) {
        c = taskId;
        d = target;
    }

    @Override
    public final void run() {
        final Object target = this.d;
        // Ids with no case here, such as 3, 17 or anything above 18, go to default, so the target
        // must then be a FirebaseInstallations.
        switch (this.c) {
            case 18:
                CharSource.a((BufferedReader)target);
                break;
            default:
                FirebaseInstallations.b((FirebaseInstallations)target);
                break;
            case 16:
                WorkInitializer.b((WorkInitializer)target);
                break;
            case 15:
                ((android.support.v4.media.c_2)target).b();
                break;
            case 14: {
                final TerminalFragment terminalFragment = (TerminalFragment)target;
                final UsbSerialManager usbSession = TerminalFragment.usbSession;
                terminalFragment.connect();
                break;
            }
            case 13: {
                final ModbusClient modbusClient = (ModbusClient)target;
                final AtomicBoolean busy = modbusClient.ready;
                try {
                    final InetSocketAddress inetSocketAddress = new InetSocketAddress(modbusClient.address, modbusClient.port);
                    final Socket socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(false);
                    // This blocks for up to 5000 ms, so it must not run on the main thread, where
                    // Android rejects network calls.
                    socket.connect(inetSocketAddress, 5000);
                    // The socket is held open for one second before it is closed.
                    Thread.sleep(1000L);
                    socket.close();
                    // The flag is true only if connect, sleep and close all succeeded; any
                    // exception leaves it false.
                    busy.set(true);
                }
                catch (Exception ex) {
                    busy.set(false);
                    ex.printStackTrace();
                }
                // Sends 1 when the probe succeeded and 0 otherwise.
                AppUtil.sendStatusMessage(busy.get() ? 1 : 0, MessageType.MSG_ADD_TO_BOARD, modbusClient.handler);
                break;
            }
            case 12: {
                final UpgradeItemListDialogFragment upgradeItemListDialogFragment = (UpgradeItemListDialogFragment)target;
                upgradeItemListDialogFragment.adapter.notifyDataSetChanged();
                // The task posts itself again every 3000 ms while initialized is set; clearing the
                // flag ends the loop after the next refresh.
                if (upgradeItemListDialogFragment.initialized) {
                    upgradeItemListDialogFragment.handler.postDelayed(new b_2(upgradeItemListDialogFragment, 12), 3000L);
                    break;
                }
                break;
            }
            case 11:
                new AsyncRequestTask((y_2)target).execute(new String[] { "134" });
                break;
            case 10: {
                final SheetsWriter sheetsWriter = (SheetsWriter)target;
                final String[] scopes = SheetsWriter.SCOPES;
                final String[] array = sheetsWriter.readSheet("");
                final MessageType toastType = MessageType.MESSAGE_TOAST;
                String string;
                String str;
                // readSheet returns null on failure, so the toast shows either the row count with
                // "OK" or "Error " with " NOT OK".
                if (array != null) {
                    string = String.valueOf(array.length);
                    str = "OK";
                }
                else {
                    str = " NOT OK";
                    string = "Error ";
                }
                AppUtil.sendTextMessage("toast", string, str, "233", toastType, sheetsWriter.handler);
                break;
            }
            case 9: {
                final ActivityMMFree activityMMFree = (ActivityMMFree)target;
                final int defaultState = ActivityMMFree.DEFAULT_STATE;
                try {
                    MobileAds.initialize(activityMMFree.getBaseContext(), new AdInitListener());
                    final AdRequest build = new AdRequest.Builder().build();
                    activityMMFree.adView.setAdListener(new AdLogListener(activityMMFree));
                    activityMMFree.adView.loadAd(build);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
            case 8: {
                final BluetoothSession session = (BluetoothSession)target;
                // Only state 9 leaves the connection untouched; any other state resets it.
                if (session.state != 9) {
                    session.resetConnection();
                    break;
                }
                break;
            }
            case 7: {
                final ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner)target;
                final ProcessLifecycleOwner instance = ProcessLifecycleOwner.m;
                Preconditions.checkNotNullParameter(processLifecycleOwner, "this$0");
                final int resumedCount = processLifecycleOwner.d;
                final LifecycleRegistry registry = processLifecycleOwner.j;
                // ON_PAUSE is dispatched when d is zero, and it sets f. ON_STOP then needs c at
                // zero and f set, so a stop is never sent before its pause.
                if (resumedCount == 0) {
                    processLifecycleOwner.f = true;
                    registry.e(m_2.ON_PAUSE);
                }
                if (processLifecycleOwner.c == 0 && processLifecycleOwner.f) {
                    registry.e(m_2.ON_STOP);
                    processLifecycleOwner.g = true;
                    break;
                }
                break;
            }
            case 6:
                Fragment.a((Fragment)target);
                break;
            case 5: {
                final ArrayList transitioningViews = (ArrayList)target;
                Preconditions.checkNotNullParameter(transitioningViews, "$transitioningViews");
                k1_2.a(4, transitioningViews);
                break;
            }
            case 4: {
                final Activity activity = (Activity)target;
                final Object delegate = ActivityRecreateSupport.delegate;
                // A finishing activity is left alone, so it is not rebuilt on its way out.
                if (activity.isFinishing()) {
                    break;
                }
                final int sdkInt = Build.VERSION.SDK_INT;
                boolean recreated = false;
                // From API 28, plain recreate() is used with no reflection.
                if (sdkInt >= 28) {
                    final Class<?> threadClass = ActivityRecreator.activityThreadClass;
                    activity.recreate();
                    recreated = true;
                }
                else {
                    final Class<?> threadClass = ActivityRecreator.activityThreadClass;
                    final boolean isApi26Or27 = (sdkInt == 26 || sdkInt == 27);
                    final Method relaunchMethod = ActivityRecreator.requestRelaunchActivityMethod;
                    // Relaunch through the activity thread when the needed reflective handles exist.
                    if (!((isApi26Or27 && relaunchMethod == null)
                            || (ActivityRecreator.performStopActivity2ParamsMethod == null
                                && ActivityRecreator.performStopActivity3ParamsMethod == null))) {
                        try {
                            // If the token or the activity thread is null, recreated stays false
                            // and the plain recreate() below runs.
                            final Object token = ActivityRecreator.tokenField.get(activity);
                            if (token != null) {
                                final Object activityThread = ActivityRecreator.mainThreadField.get(activity);
                                if (activityThread != null) {
                                    final Application application = activity.getApplication();
                                    final RecreateLifecycleCallbacks callbacks = new RecreateLifecycleCallbacks(activity);
                                    // The callbacks are registered before the relaunch so they see
                                    // the new instance. The unregister in finally is posted even
                                    // when invoke throws.
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    final Handler mainHandler = ActivityRecreator.mainHandler;
                                    mainHandler.post(new androidx.appcompat.widget.j_2(callbacks, token, 2));
                                    try {
                                        if (isApi26Or27) {
                                            // On API 26 and 27 the relaunch goes through the
                                            // reflective method with nine arguments, and the token
                                            // is the only non-default one.
                                            relaunchMethod.invoke(activityThread, new Object[] { token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE });
                                        }
                                        else {
                                            activity.recreate();
                                        }
                                    }
                                    finally {
                                        mainHandler.post(new androidx.appcompat.widget.j_2(application, callbacks, 3));
                                    }
                                    recreated = true;
                                }
                            }
                        }
                        catch (final Throwable t) {
                            // Any reflective failure falls back to the plain recreate() below.
                            recreated = false;
                        }
                    }
                }
                if (!recreated) {
                    activity.recreate();
                }
                break;
            }
            case 2:
                n_2.a((n_2)target);
                break;
            case 1: {
                final k_2 fullyDrawnOnDrawListener = (k_2)target;
                final Runnable pendingCallback = fullyDrawnOnDrawListener.d;
                // The pending callback runs at most once and is then cleared.
                if (pendingCallback != null) {
                    pendingCallback.run();
                    fullyDrawnOnDrawListener.d = null;
                }
                return;
            }
            case 0:
                ((ComponentActivity)target).invalidateMenu();
                break;
        }
    }
}
