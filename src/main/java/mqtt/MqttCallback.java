package mqtt;

/**
 * Receives a status text from the MQTT side, for the user to see.
 */
public interface MqttCallback {
    void onStatusMessage(String message);
}
