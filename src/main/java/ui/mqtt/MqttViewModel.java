/*
 * Holds MQTT state that outlives the settings dialog: a bounded queue of outgoing messages, the
 * topic to subscribe to, the last received text, and a static connection state shared by all
 * instances. startConnection reloads the stored settings and checks them through loadSettings. It
 * then starts a connection thread unless the state already reads 2, 3 or 4. The dialog's listeners
 * write fields on the main thread that the connection thread reads. The topic and message fields
 * are volatile, so a write on one thread is seen on the other.
 */
package ui.mqtt;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.WorkerExceptionHandler;
import androidx.lifecycle.AndroidViewModel;

import com.Syrotor.Hubble.R;

import java.util.concurrent.LinkedBlockingDeque;

import app.modbus2.AnalyticsLogger;
import app.mqtt.QueuedMessage;

public final class MqttViewModel extends AndroidViewModel {
    /**
     * Static, so it is shared by all instances and survives a new view model. The values 2 to 4
     * block a new connection, and queueRandomValue replaces any other value with 5.
     */
    public static int connectionState = 1;
    /**
     * A raw-typed deque holding QueuedMessage objects, capped at 100 entries.
     */
    public final LinkedBlockingDeque messageQueue;
    public boolean reportErrors = false;
    public MqttErrorListener errorListener;
    public Context appContext = null;
    public String serverUri = "";
    // the dialog's subscribe topic, taken by the connection loop; the last message received on it
    public volatile String subscribeTopic;
    public volatile String receivedMessage = "";

    public MqttViewModel(final Application application) {
        super(application);
        // The handler is bound to this view model. Set as the default below, it applies to every
        // thread in the process that has no handler of its own.
        Thread.UncaughtExceptionHandler exceptionHandler = new WorkerExceptionHandler(this, 5);
        messageQueue = new LinkedBlockingDeque<QueuedMessage>(100);
        // new Handler() needs a Looper on the calling thread, so the constructor must run on such
        // a thread, for example the main thread.
        Handler handler = new Handler();

        try {
            appContext = application.getApplicationContext();
            // set default (uncaught) exception handler
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues a random value from 0 to 100 with no topic set. It first forces the state to 5 unless
     * the state is 2, 3 or 4. It adds only while more than one slot remains, so this method never
     * fills the last slot of the 100.
     */
    public void queueRandomValue() {
        if ((connectionState < 2) || (connectionState > 4))
            connectionState = 5;
        final LinkedBlockingDeque mqttMessageQueue = messageQueue;
        if (mqttMessageQueue != null) {
            try {
                if (mqttMessageQueue.remainingCapacity() > 1) {
                    final double value222 = 0.0 + Math.random() * (100 - 0 + 1.0);
                    final int value = (int) value222;
                    final QueuedMessage mqttMessage = new QueuedMessage();
                    mqttMessage.setPayload(String.valueOf(value), 1);
                    mqttMessage.ready = true;
                    mqttMessageQueue.add(mqttMessage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores the server URI from the bundle in serverUri. A missing or empty URI is reported to
     * the error listener, but only while reportErrors is true and a listener is set.
     */
    public void loadSettings(final Bundle settings) {

        final Context context = appContext;
        try {
            final String pref_UseMQTTKey = context.getString(R.string.pref_UseMQTTKey);
            final String mqttServerURIKey = context.getString(R.string.mqttServerURIKey);
            final String mqttclinetidKey = context.getString(R.string.mqttclinetidKey);
            final String mqttusernamekey = context.getString(R.string.mqttusernamekey);
            final String mqttpasswordkey = context.getString(R.string.mqttpasswordkey);
            final String mqttsampleTopicKey = context.getString(R.string.mqttsampleTopicKey);
            final String mqtt_qos_key = context.getString(R.string.mqtt_qos_key);
            final String pref_UseMQTTAutoReconnect = context.getString(R.string.pref_UseMQTTAutoReconnect);
            final String pref_UseMQTTClean = context.getString(R.string.pref_UseMQTTClean);
            final boolean useMQTT = settings.getBoolean(pref_UseMQTTKey);
            serverUri = settings.getString(mqttServerURIKey);
            final String clientId = settings.getString(mqttclinetidKey);
            final String username = settings.getString(mqttusernamekey);
            final String password = settings.getString(mqttpasswordkey);
            final String samplepub = settings.getString(mqttsampleTopicKey);
            final String qos = settings.getString(mqtt_qos_key);

            if ((serverUri == null) || serverUri.isEmpty()) {
                // A null URI produces "Connect Error: null~EMPTY~", and an empty one produces
                // "Connect Error: ~EMPTY~".
                String errorMessage = "Connect Error: " + serverUri + "~EMPTY~";
                if (reportErrors && (errorListener != null))
                    errorListener.onError(errorMessage);
                return;
            }
        } catch (Exception ex2) {
            // Any exception, such as a missing string resource or a null bundle, is shown as a
            // short toast with its cause and message.
            String ex3 = String.valueOf(ex2.getCause());
            String ex4 = ex2.getMessage();

            Toast.makeText(context, "Connect fail3:" + ex3 + "~" + ex4, Toast.LENGTH_SHORT).show();
            ex2.printStackTrace();
            return;
        }
    }

    /**
     * Reloads the stored settings instead of taking a bundle, so callers must save first, as the
     * connect listener does.
     */
    public void startConnection() {
        final Bundle settings = AnalyticsLogger.syncSettings(appContext, null);
        // An empty URI makes loadSettings return early, but it reports no result, so the thread
        // below still starts.
        loadSettings(settings);
        // no new connection thread while the state is 2, 3 or 4
        if ((connectionState == 2) ||
                (connectionState == 3) ||
                (connectionState == 4)
        )
            return;
        // Set to 2 before the thread starts, so a second click right after this one sees the state
        // and returns.
        connectionState = 2;
        new Thread(new MqttTaskRunnable(this, 1)).start();
    }
}
