/*
 * Starts an in-process Moquette broker on a free port and checks the app's MQTT paths against it:
 * MqttViewModel's loop publishing a queued random value with settings stored through
 * AnalyticsLogger, and the monitor's MQTT settings dialog connecting, publishing and showing a
 * message received on its subscribed topic. An intercept handler feeds every publish the broker
 * sees into a queue the tests poll. MqttViewModel.connectionState is static and shared by both
 * tests, so each sets it to 1 before starting and waits for 6 after stopping the broker. The
 * default uncaught exception handler is saved and restored around each test.
 */
package ui.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

import app.modbus2.AnalyticsLogger;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The MQTT loop connects with the stored settings and publishes a queued value to a broker on
 * 127.0.0.1; the monitor's MQTT dialog connects, publishes and subscribes there.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttLoggingTest {

    /** A broker on 127.0.0.1 (free port) that puts "client topic payload" of each publish into published. */
    private static Server startBroker(BlockingQueue<String> published) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // Port 0 asks for any free port; the bound one is read back through getPort.
        config.setProperty("port", "0");
        // Anonymous access lets clients connect with no credentials, and persistence off keeps the
        // broker's state in memory.
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(config);
        // the bound port is recorded by a listener on the broker's own thread
        for (int i = 0; i < 100 && broker.getPort() == 0; i++) Thread.sleep(10);
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                // Each entry is client id, topic and UTF-8 payload joined by spaces; add throws
                // IllegalStateException once the queue's 10 slots are full.
                published.add(message.getClientID() + " " + message.getTopicName() + " "
                        + message.getPayload().toString(StandardCharsets.UTF_8));
            }

            // Errors in a client session are ignored here.
            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });
        return broker;
    }

    @Test
    public void queuedValueIsPublishedOnTheConfiguredTopic() throws Exception {
        BlockingQueue<String> published = new ArrayBlockingQueue<>(10);
        Server broker = startBroker(published);

        Application app = RuntimeEnvironment.getApplication();
        Bundle settings = new Bundle();
        // The URI points at the broker's bound port; the client id and topic set here are the ones
        // the published message must carry.
        settings.putString(app.getString(R.string.mqttServerURIKey), "tcp://127.0.0.1:" + broker.getPort());
        settings.putString(app.getString(R.string.mqttclinetidKey), "hubble-test");
        settings.putString(app.getString(R.string.mqttsampleTopicKey), "hubble/sample");
        AnalyticsLogger.syncSettings(app, settings);

        // Restored after the broker stops, so a handler set during the test is not left in place
        // for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MqttViewModel viewModel = new MqttViewModel(app);
        // connectionState is set to 1 before startConnection; the test then polls up to 5 s for 4
        // before queuing a value.
        MqttViewModel.connectionState = 1;
        viewModel.startConnection();
        for (int i = 0; i < 100 && MqttViewModel.connectionState != 4; i++) Thread.sleep(50);
        viewModel.queueRandomValue();
        // Null if nothing arrives within 5 s.
        String message = published.poll(5, TimeUnit.SECONDS);

        // the loop runs while the client is connected: the broker's end stops it
        broker.stopServer();
        // After stopServer the test waits up to 100 × 50 ms for state 6.
        for (int i = 0; i < 100 && MqttViewModel.connectionState != 6; i++) Thread.sleep(50);
        Thread.setDefaultUncaughtExceptionHandler(before);
        // String.valueOf gives "null" as the failure text, and the null check keeps matches from
        // throwing.
        assertTrue(String.valueOf(message), message != null && message.matches("hubble-test hubble/sample \\d+"));
        // The value is the text after the last space, e.g. "hubble-test hubble/sample 42" gives
        // 42, which must lie in 0..100.
        int value = Integer.parseInt(message.substring(message.lastIndexOf(' ') + 1));
        assertTrue(value >= 0 && value <= 100);
        assertEquals(6, MqttViewModel.connectionState);
    }

    @Test
    public void dialogFromTheMonitorMenuPublishesToTheBrokerAndShowsASubscribedMessage() throws Exception {
        BlockingQueue<String> published = new ArrayBlockingQueue<>(10);
        Server broker = startBroker(published);
        String uri = "tcp://127.0.0.1:" + broker.getPort();
        // another client leaves a (retained) message on the topic the dialog subscribes to
        MqttClient other = new MqttClient(uri, "other", new MemoryPersistence());
        other.connect();
        // QoS 1 with retained set keeps "hello" on hubble/board, so the dialog's later
        // subscription still receives it.
        other.publish("hubble/board", "hello".getBytes(StandardCharsets.UTF_8), 1, true);
        other.disconnect();
        other.close();
        // Taking this publish from the queue leaves the next poll to see the dialog's own publish.
        assertEquals("other hubble/board hello", published.poll(5, TimeUnit.SECONDS));

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MqttViewModel.connectionState = 1;
        ModbusMonitor.monitorPoints.clear();
        // androidx keeps the Application of the first test that built a view model in a static:
        // cleared, this test's MqttViewModel reads this test's settings
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Writes null into the private static sInstance through reflection, so the factory no
        // longer holds the earlier test's Application.
        factory.set(null, null);
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        ((Toolbar) monitor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemMQTT, 0);
        ShadowLooper.idleMainLooper();
        // The MQTT item shows a fragment tagged MqttSettings; its fields are reached through that
        // fragment's view.
        View dialog = monitor.getSupportFragmentManager().findFragmentByTag("MqttSettings").getView();
        ((EditText) dialog.findViewById(R.id.edittext_server_uri)).setText(uri);
        ((EditText) dialog.findViewById(R.id.edittext_client_id)).setText("hubble-dialog");
        ((EditText) dialog.findViewById(R.id.edittext_pubtopic)).setText("hubble/dialog");
        ((EditText) dialog.findViewById(R.id.edittext_subscribe_topic)).setText("hubble/board");
        dialog.findViewById(R.id.mqtt_connect).performClick();
        dialog.findViewById(R.id.mqtt_publish).performClick();
        String message = published.poll(5, TimeUnit.SECONDS);
        // The payload is read from mqtt_pubmsg after the publish click, and the broker must have
        // received exactly that text.
        String sample = ((EditText) dialog.findViewById(R.id.mqtt_pubmsg)).getText().toString();
        assertEquals("hubble-dialog hubble/dialog " + sample, message);

        dialog.findViewById(R.id.mqtt_subscribe).performClick();
        TextView board = dialog.findViewById(R.id.mqtt_addtoboard);
        // Up to 50 passes of 100 ms real sleep plus one second of looper time, so delayed UI
        // updates also run, until the board ends with the retained text.
        for (int i = 0; i < 50 && !board.getText().toString().endsWith("hello"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The board shows "Connected", the URI, then topic and payload.
        assertEquals("Connected " + uri + " hubble/board: hello", board.getText().toString());

        // The broker is stopped and state 6 is awaited before the activity is destroyed, ending
        // the loop first.
        broker.stopServer();
        for (int i = 0; i < 100 && MqttViewModel.connectionState != 6; i++) Thread.sleep(50);
        Thread.setDefaultUncaughtExceptionHandler(before);
        controller.pause().stop().destroy();
    }
}
