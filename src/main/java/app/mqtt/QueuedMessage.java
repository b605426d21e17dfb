package app.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message waiting in MqttViewModel.messageQueue; ready once its payload is set.
 */
public final class QueuedMessage extends MqttMessage {
    public boolean ready = false;
    // set by the dialog's publish; null goes to the sample topic
    public String topic;

    public final void setPayload(String text, int qos) {
        setPayload(text.getBytes());
        setQos(qos);
    }
}
