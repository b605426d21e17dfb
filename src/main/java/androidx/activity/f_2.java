/*
 * Runs one job per taskId, casting target to the type that job needs. The jobs are: an MQTT
 * connect-and-publish loop, a billing purchase query, stopping a Horizon poll worker or a Modbus
 * poller and closing what it opened, refreshing an MQTT dialog line, starting the Horizon poll
 * worker, refreshing home or notification data, rebuilding the device list, and connecting the
 * terminal. A taskId with no case does nothing, and a target of the wrong type makes run throw
 * ClassCastException. runMqtt blocks for the whole life of its connection, so id 0 belongs on a
 * worker thread.
 */
package androidx.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.horizon.ui.MainHorizonActivity;
import com.Syrotor.ui.horizon.ui.home.HomeFragment;
import com.Syrotor.ui.horizon.ui.notifications.NotificationsFragment;
import com.Syrotor.ui.terminal.DevicesFragment;
import com.Syrotor.ui.terminal.TerminalFragment;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import app.billing.BillingViewModel;
import app.horizon.DevicePollThread;
import app.modbus2.AnalyticsLogger;
import app.modbus2.ModbusPoller;
import app.modbus2.SerialChipType;
import app.mqtt.QueuedMessage;
import app.terminal.DeviceItem;
import app.terminal.UsbSerialManager;
import horizonmodel.HorizonViewModel;
import ui.mqtt.MqttSettingsFragment;
import ui.mqtt.MqttViewModel;

/**
 * Runnable that performs one of several actions on a target, selected by an id. The one-argument
 * constructor runs the MQTT connection of an MqttViewModel (id 0).
 */
public final class f_2 implements Runnable {
    /**
     * Only 0, 16, 17, 18, 20, 22, 23, 24, 26 and 27 select work in run; any other value makes run
     * a no-op.
     */
    public final int taskId;
    public final Object target;

    public f_2(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    public f_2(MqttViewModel viewModel) {
        this(viewModel, 0);
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                runMqtt((MqttViewModel) target);
                break;
            case 16:
                // Asks for what the user owns; the answer arrives at onPurchasesQueried.
                if (BillingViewModel.billingClient != null && BillingViewModel.billingClient.isReady()) {
                    // A missing or not-ready client skips the query, and nothing here retries it.
                    BillingViewModel.billingClient.queryPurchasesAsync("inapp", (BillingViewModel) target);
                }
                break;
            case 17: {
                final DevicePollThread worker = (DevicePollThread) target;
                // State 5 ends the worker's loop; then its clients are closed.
                worker.state = 5;
                // interrupt wakes the worker out of a sleep or wait, so it sees state 5 without
                // waiting out its delay.
                worker.interrupt();
                // Each close has its own try, so a TCP close failure still lets the serial client
                // be deactivated.
                try {
                    if (worker.tcpClient != null) {
                        worker.tcpClient.closePorts();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (worker.serialClient != null) {
                        worker.serialClient.deactivate2();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 18: {
                final ModbusPoller poller = (ModbusPoller) target;
                // The loop ends on the interrupt; then every link and writer the poller opened is
                // closed.
                poller.interrupt();
                // These four closes share one try, so an exception in an earlier close skips the
                // later ones; the writers below have their own try.
                try {
                    // sharedManager is a static field, so these ports are closed for the class as
                    // a whole, not only for this poller.
                    if (ModbusPoller.sharedManager != null) {
                        ModbusPoller.sharedManager.closePorts();
                    }
                    if (poller.serialDriver != null) {
                        poller.serialDriver.deactivate2();
                    }
                    if (poller.tcpDriver != null) {
                        poller.tcpDriver.disconnectAll();
                    }
                    if (poller.connection != null) {
                        poller.connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (poller.csvWriter != null) {
                        poller.csvWriter.shutdown();
                        // Each writer is nulled after shutdown, so a second stop pass finds null
                        // and does not shut it down again.
                        poller.csvWriter = null;
                    }
                    if (poller.thingSpeakWriter != null) {
                        poller.thingSpeakWriter.queueSampleOrFinish(true);
                        poller.thingSpeakWriter = null;
                    }
                    if (poller.logFileManager != null) {
                        poller.logFileManager.close2();
                        poller.logFileManager = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // finished is set even when closing failed, because both catches only print the
                // error.
                poller.finished = true;
                break;
            }
            case 20: {
                final MqttSettingsFragment fragment = (MqttSettingsFragment) target;
                // Shows the connection state, and the last message received on the subscribed
                // topic, while the dialog is open.
                if (fragment.addToBoardView != null && fragment.viewModel != null) {
                    // The line reads state label, server URI, then the subscription callback's
                    // last "from: text" value.
                    fragment.addToBoardView.setText(mqttStateText(MqttViewModel.connectionState) + " " + fragment.viewModel.serverUri + " " + fragment.viewModel.receivedMessage);
                }
                break;
            }
            case 22: {
                final MainHorizonActivity activity = (MainHorizonActivity) target;
                // Starts the Horizon poll worker over the view model's devices, unless one runs
                // or the screen has left the foreground in the meantime.
                if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    break;
                }
                // A worker is made only when none exists or the last one has ended, so repeated
                // posts do not start a second live worker.
                if (activity.worker == null || !activity.worker.isAlive()) {
                    final HorizonViewModel viewModel = new ViewModelProvider(activity).get(HorizonViewModel.class);
                    activity.worker = new DevicePollThread(activity.usbHandler, viewModel.devices, activity);
                    // Any exception escaping the worker's run goes to pollExceptionHandler.
                    activity.worker.setUncaughtExceptionHandler(activity.pollExceptionHandler);
                    activity.worker.start();
                }
                break;
            }
            case 23: {
                final HomeFragment fragment = (HomeFragment) target;
                // The two null checks are independent, so the data refresh and the adapter notify
                // can each happen without the other.
                if (fragment.viewModel != null) {
                    fragment.viewModel.refresh();
                }
                if (fragment.adapter != null) {
                    fragment.adapter.notifyDataSetChanged();
                }
                break;
            }
            case 24: {
                final NotificationsFragment fragment = (NotificationsFragment) target;
                if (fragment.viewModel != null) {
                    fragment.viewModel.refresh();
                }
                break;
            }
            case 26:
                refreshDevices((DevicesFragment) target);
                break;
            case 27:
                ((TerminalFragment) target).connect();
                break;
        }
    }

    /**
     * Rebuilds the device list: the TCP/IP entry first, then every USB device (one row per port
     * of its driver; MOXA devices and devices with no driver get one row), then Bluetooth, whose
     * paired devices are added and whose discovery adds the rest.
     */
    public static void refreshDevices(DevicesFragment fragment) {
        // A null activity leaves no context to fetch the USB service from, so the list is left
        // untouched.
        if (fragment.getActivity() == null) {
            return;
        }
        // Clearing first means a run that fails in the USB part still leaves the TCP/IP row at
        // index 0.
        fragment.devices.clear();
        fragment.devices.add(new DeviceItem(fragment, null, fragment.serverPort, null, SerialChipType.TCPIP, "TCP/IP", fragment.serverIp, null));
        try {
            UsbManager usbManager = (UsbManager) fragment.getActivity().getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // MOXA devices skip the probe and always get a single row at port 0 with a null
                // driver.
                if (device.getVendorId() == UsbSerialManager.MOXA_VENDOR_ID) {
                    fragment.devices.add(new DeviceItem(fragment, device, 0, null, SerialChipType.MOXA, "", "", null));
                    continue;
                }
                UsbSerialDriver driver = UsbSerialManager.probe(device);
                // A device with no driver still gets one row with a null driver; a driver
                // reporting 2 ports gives rows for ports 0 and 1, both typed FTDI.
                int ports = driver == null ? 1 : driver.getPorts().size();
                for (int port = 0; port < ports; port++) {
                    fragment.devices.add(new DeviceItem(fragment, device, port, driver, SerialChipType.FTDI, "", "", null));
                }
            }
        } catch (Exception e) {
            // A failure while listing or probing keeps the rows added so far and still falls
            // through to the notify and Bluetooth steps.
            e.printStackTrace();
        }
        // Notifying before the Bluetooth checks lets the TCP/IP and USB rows show even when
        // Bluetooth is off or unsupported.
        if (fragment.adapter != null) {
            fragment.adapter.notifyDataSetChanged();
        }
        BluetoothAdapter bluetoothAdapter = fragment.bluetoothAdapter;
        if (bluetoothAdapter == null || !fragment.bluetoothSupported) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // With Bluetooth disabled, the user is prompted and no paired or scanned devices are
            // added on this pass.
            fragment.showEnableBluetoothPrompt();
            return;
        }
        try {
            // Without the permissions, neither paired devices nor a scan are added; any exception
            // in this block is only printed.
            if (fragment.CheckBlutoothPermissions()) {
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    fragment.addDevice(device);
                }
                // Any running scan is stopped before a new one starts, so discoveries do not
                // overlap.
                fragment.stopScanning();
                fragment.startDeviceScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a connectionState code to display text: 2 and 3 both read Connecting, and any value
     * outside 2 to 7, such as 0, reads Not connected.
     */
    public static String mqttStateText(int state) {
        switch (state) {
            case 2:
            case 3:
                return "Connecting";
            case 4:
                return "Connected";
            case 5:
                return "Publishing";
            case 6:
                return "Connection lost";
            case 7:
                return "Connect failed";
            default:
                return "Not connected";
        }
    }

    /**
     * Connects to viewModel.serverUri with the stored MQTT settings, then publishes each queued
     * message to its topic or the sample topic, and subscribes to the dialog's subscribe topic,
     * until the connection drops. States: 4 connected and ready for
     * the next sample, 5 a sample queued (set by queueRandomValue), 6 connection lost, 7 connect
     * failed.
     */
    public static void runMqtt(MqttViewModel viewModel) {
        final Context context = viewModel.appContext;
        MqttClient client = null;
        boolean connected = false;
        try {
            // Every MQTT setting comes from this Bundle, keyed by string resources; a missing
            // string key yields null.
            final Bundle settings = AnalyticsLogger.syncSettings(context, null);
            String clientId = settings.getString(context.getString(R.string.mqttclinetidKey));
            final String username = settings.getString(context.getString(R.string.mqttusernamekey));
            final String password = settings.getString(context.getString(R.string.mqttpasswordkey));
            final String topic = settings.getString(context.getString(R.string.mqttsampleTopicKey));
            // The stored QoS (0 to 2) wins over the message's own.
            int qos = -1;
            try {
                // A missing or non-numeric value throws here and leaves qos at -1, which the range
                // checks below treat as no override.
                qos = Integer.parseInt(settings.getString(context.getString(R.string.mqtt_qos_key)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (clientId == null || clientId.isEmpty()) {
                // A missing or empty id is replaced by a generated one, so such runs may connect
                // as a different client each time.
                clientId = MqttClient.generateClientId();
            }
            // MemoryPersistence holds in-flight QoS state only in memory, so that state is lost
            // when the client closes.
            client = new MqttClient(viewModel.serverUri, clientId, new MemoryPersistence());
            final MqttConnectOptions options = new MqttConnectOptions();
            // When the settings are unset, clean session defaults to on and automatic reconnect to
            // off.
            options.setCleanSession(settings.getBoolean(context.getString(R.string.pref_UseMQTTClean), true));
            options.setAutomaticReconnect(settings.getBoolean(context.getString(R.string.pref_UseMQTTAutoReconnect), false));
            if (username != null && !username.isEmpty()) {
                options.setUserName(username);
            }
            if (password != null && !password.isEmpty()) {
                options.setPassword(password.toCharArray());
            }
            // connect blocks until the broker accepts or it throws; the connected flag then tells
            // the catch which error to report.
            client.connect(options);
            connected = true;
            MqttViewModel.connectionState = 4;
            final LinkedBlockingDeque queue = viewModel.messageQueue;
            while (client.isConnected()) {
                if (viewModel.subscribeTopic != null) {
                    // subscribeTopic is cleared after subscribing, so each topic set on the view
                    // model is subscribed once. The subscription QoS falls back to 1, so a stored
                    // qos of 5 or -1 subscribes at 1.
                    client.subscribe(viewModel.subscribeTopic, qos >= 0 && qos <= 2 ? qos : 1, (from, received) -> viewModel.receivedMessage = from + ": " + received);
                    viewModel.subscribeTopic = null;
                }
                // The one-second poll keeps the loop rechecking isConnected and subscribeTopic
                // even when nothing is queued.
                final QueuedMessage message = (QueuedMessage) queue.poll(1000L, TimeUnit.MILLISECONDS);
                // poll has already removed the message, so one that is not ready is dropped rather
                // than requeued.
                if (message == null || !message.ready) {
                    continue;
                }
                // Messages are published non-retained; with a stored qos of -1 or 3, the message's
                // own QoS is used instead.
                client.publish(message.topic != null ? message.topic : topic, message.getPayload(), qos >= 0 && qos <= 2 ? qos : message.getQos(), false);
                MqttViewModel.connectionState = 4;
            }
            // Reached only when isConnected turns false without an exception being thrown.
            MqttViewModel.connectionState = 6;
            reportMqttError(viewModel, "Connection lost: " + viewModel.serverUri);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after connect, including during subscribe or publish, is reported as a
            // lost connection; one before connect is reported as a connect error with the
            // exception's message.
            MqttViewModel.connectionState = connected ? 6 : 7;
            reportMqttError(viewModel, connected ? "Connection lost: " + viewModel.serverUri : "Connect Error: " + viewModel.serverUri + " " + e.getMessage());
        } finally {
            // On every exit path the client is disconnected if still connected and then closed;
            // close errors are only printed.
            try {
                if (client != null) {
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // As loadSettings does, errors reach the listener only while reportErrors is set.
    public static void reportMqttError(MqttViewModel viewModel, String message) {
        // Both checks must pass, so a null listener drops the message even when reporting is on.
        if (viewModel.reportErrors && viewModel.errorListener != null) {
            viewModel.errorListener.onError(message);
        }
    }
}
