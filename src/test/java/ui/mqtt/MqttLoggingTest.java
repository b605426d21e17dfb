package ui.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.Syrotor.Hubble.R;

import app.modbus2.AnalyticsLogger;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The MQTT loop connects with the stored settings and publishes a queued value to a broker on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MqttLoggingTest {

    @Test
    public void queuedValueIsPublishedOnTheConfiguredTopic() throws Exception {
        BlockingQueue<String> published = new ArrayBlockingQueue<>(10);
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "0");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(config);
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                published.add(message.getClientID() + " " + message.getTopicName() + " "
                        + message.getPayload().toString(StandardCharsets.UTF_8));
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        });

        Application app = RuntimeEnvironment.getApplication();
        Bundle settings = new Bundle();
        settings.putString(app.getString(R.string.mqttServerURIKey), "tcp://127.0.0.1:" + broker.getPort());
        settings.putString(app.getString(R.string.mqttclinetidKey), "hubble-test");
        settings.putString(app.getString(R.string.mqttsampleTopicKey), "hubble/sample");
        AnalyticsLogger.syncSettings(app, settings);

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        MqttViewModel viewModel = new MqttViewModel(app);
        MqttViewModel.connectionState = 1;
        viewModel.startConnection();
        for (int i = 0; i < 100 && MqttViewModel.connectionState != 4; i++) Thread.sleep(50);
        viewModel.queueRandomValue();
        String message = published.poll(5, TimeUnit.SECONDS);

        // the loop runs while the client is connected: the broker's end stops it
        broker.stopServer();
        for (int i = 0; i < 100 && MqttViewModel.connectionState != 6; i++) Thread.sleep(50);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertTrue(String.valueOf(message), message != null && message.matches("hubble-test hubble/sample \\d+"));
        int value = Integer.parseInt(message.substring(message.lastIndexOf(' ') + 1));
        assertTrue(value >= 0 && value <= 100);
        assertEquals(6, MqttViewModel.connectionState);
    }
}
