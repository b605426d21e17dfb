/*
 * Dispatches deferred work: each instance pairs a target with an id, and run() casts the target to
 * the type that id expects and performs that one action, so the instance can be posted to a
 * handler, view or executor and run later. The ids cover activity and dialog callbacks, fragment
 * transition steps, lifecycle events, a TCP reachability probe, a sheet read, ad loading, a
 * Bluetooth reset and a dialog refresh loop that re-posts itself. Instances hold no mutable state
 * of their own.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.ThingSpeakWriter;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.modbus2.AdInitListener;
import app.modbus2.AdLogListener;
import app.modbus2.AnalyticsLogger;
import app.bluetooth.dialog.BluetoothSession;
import com.Syrotor.Hubble.ActivityMMFree;
import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.Syrotor.ui.terminal.TerminalFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import app.message.MessageType;
import app.sheets.SheetsWriter;
import tasks.AsyncRequestTask;
import app.terminal.ModbusClient;
import app.terminal.UsbSerialManager;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable that performs one of several actions on a target, selected by an id.
 */
public final class b_2 implements Runnable {
    /**
     * Selects the branch in run(); if the target's type does not match that branch's cast, the
     * cast throws a ClassCastException.
     */
    public final int taskId;
    public final Object target;

    /**
     * The constructor takes the target first and the id second, the reverse of the field order.
     */
    public b_2(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        // Ids with no case here, such as 3, 17 or anything above 18, go to default, which was
        // Firebase Installations' registration refresh; this app ships no Firebase, so it does
        // nothing.
        switch (this.taskId) {
            case 18:
                // The close action of Guava's CharSource.lines() stream.
                try {
                    ((BufferedReader)target).close();
                } catch (IOException e) {
                    // run() cannot declare checked exceptions, so a failure on close is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
                break;
            default:
                break;
            case 16:
                // datatransport's WorkInitializer scheduling its pending uploads; this app ships no
                // datatransport, so there is nothing to schedule.
                break;
            case 15:
                ((android.support.v4.media.ControlLineToggles)target).refreshControlLines();
                break;
            case 14: {
                final TerminalFragment terminalFragment = (TerminalFragment)target;
                final UsbSerialManager usbSession = TerminalFragment.usbSession;
                terminalFragment.connect();
                break;
            }
            case 13: {
                final ModbusClient modbusClient = (ModbusClient)target;
                // The client's ready flag records the probe outcome: it is true only if connect,
                // sleep and close all finish without an exception.
                final AtomicBoolean busy = modbusClient.ready;
                try {
                    final InetSocketAddress inetSocketAddress = new InetSocketAddress(modbusClient.address, modbusClient.port);
                    final Socket socket = new Socket();
                    socket.setTcpNoDelay(true);
                    socket.setKeepAlive(false);
                    // Connecting waits at most 5000 ms; a timeout, a refused connection or an
                    // unresolved address lands in the catch and leaves the flag false.
                    socket.connect(inetSocketAddress, 5000);
                    // The socket stays open for one second before closing; an interrupt during
                    // this sleep also counts as a failure.
                    Thread.sleep(1000L);
                    socket.close();
                    busy.set(true);
                }
                catch (Exception ex) {
                    busy.set(false);
                    ex.printStackTrace();
                }
                // The handler receives the result as 1 for reachable or 0 for not, under
                // MSG_ADD_TO_BOARD.
                AnalyticsLogger.sendMessage(busy.get() ? 1 : 0, MessageType.MSG_ADD_TO_BOARD, modbusClient.handler);
                break;
            }
            case 12: {
                final UpgradeItemListDialogFragment upgradeItemListDialogFragment = (UpgradeItemListDialogFragment)target;
                upgradeItemListDialogFragment.adapter.notifyDataSetChanged();
                // While the dialog stays initialized, the same refresh is re-posted every 3000 ms,
                // so the list redraws until initialized turns false.
                if (upgradeItemListDialogFragment.initialized) {
                    upgradeItemListDialogFragment.handler.postDelayed(new b_2(upgradeItemListDialogFragment, 12), 3000L);
                    break;
                }
                break;
            }
            case 11:
                new AsyncRequestTask((ThingSpeakWriter)target).execute(new String[] { "134" });
                break;
            case 10: {
                final SheetsWriter sheetsWriter = (SheetsWriter)target;
                final String[] scopes = SheetsWriter.SCOPES;
                final String[] array = sheetsWriter.readSheet("");
                final MessageType toastType = MessageType.MESSAGE_TOAST;
                String string;
                String str;
                // A null result marks a failed read and shows "Error " with " NOT OK"; otherwise
                // the toast shows the number of entries returned, so three entries give 3 with OK.
                if (array != null) {
                    string = String.valueOf(array.length);
                    str = "OK";
                }
                else {
                    str = " NOT OK";
                    string = "Error ";
                }
                AnalyticsLogger.postMessage("toast", string, str, "233", toastType, sheetsWriter.uiHandler);
                break;
            }
            case 9: {
                final ActivityMMFree activityMMFree = (ActivityMMFree)target;
                final int defaultState = ActivityMMFree.DEFAULT_STATE;
                try {
                    // Ads are initialized before the first banner request; an exception from
                    // either step is printed and swallowed, so it does not leave run().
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
                // Any state other than 9 resets the connection; state 9 leaves it as it is.
                if (session.state != 9) {
                    session.resetConnection();
                    break;
                }
                break;
            }
            case 7: {
                // lifecycle-process's delayed pause (its counters are private): with no activity
                // resumed or started any more, the owner's lifecycle goes to paused, then stopped.
                final LifecycleOwner processLifecycleOwner = (LifecycleOwner)target;
                Intrinsics.checkNotNullParameter(processLifecycleOwner, "this$0");
                final LifecycleRegistry registry = (LifecycleRegistry)processLifecycleOwner.getLifecycle();
                // Pause is sent before stop so that the registry moves through the states in
                // order.
                registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                break;
            }
            case 6:
                // Fragment's postponed-transition timeout.
                ((Fragment)target).startPostponedEnterTransition();
                break;
            case 5: {
                final ArrayList transitioningViews = (ArrayList)target;
                Intrinsics.checkNotNullParameter(transitioningViews, "$transitioningViews");
                // The fragment transition hides the views it moves (4 = View.INVISIBLE).
                for (Object view : transitioningViews) {
                    ((View)view).setVisibility(4);
                }
                break;
            }
            case 4: {
                final Activity activity = (Activity)target;
                // A finishing activity is left alone, since recreating it would restart an
                // activity that is already going away.
                if (activity.isFinishing()) {
                    break;
                }
                // androidx.core's ActivityRecreator (a relaunch through the activity thread below
                // API 28, plain recreate() from 28) through its public entry.
                ActivityCompat.recreate(activity);
                break;
            }
            case 2:
                // ComponentDialog's back-press fallback: the dialog's own back handling.
                ((Dialog)target).onBackPressed();
                break;
            case 1:
                // The fully-drawn executor's pending report, run after the next draw.
                ((ComponentActivity)target).reportFullyDrawn();
                // Returning here has the same effect as the break in the other cases.
                return;
            case 0:
                ((ComponentActivity)target).invalidateOptionsMenu();
                break;
        }
    }
}
