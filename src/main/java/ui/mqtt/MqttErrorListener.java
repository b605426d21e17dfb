package ui.mqtt;

/**
 * Told by MqttViewModel when its settings cannot be used.
 */
public interface MqttErrorListener {
    void onError(String message);
}
