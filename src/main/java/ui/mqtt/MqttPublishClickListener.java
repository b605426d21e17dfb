/*
 * Publishes a random test value from the MQTT dialog. On click it draws an integer from 0 to 100
 * and shows it in the message field. It then wraps the field text in a QueuedMessage addressed to
 * the topic field and adds that message to the view model's queue.
 */
package ui.mqtt;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.mqtt.QueuedMessage;

public final class MqttPublishClickListener implements View.OnClickListener {
    public final MqttSettingsFragment fragment;
    public final EditText topicField;
    public final Bundle settings;
    public final String qosKey;
    public final EditText messageField;

    public MqttPublishClickListener(final MqttSettingsFragment fragment,
                             final EditText topicField,
                             final Bundle settings,
                             final String qosKey,
                             final EditText messageField) {
        this.fragment = fragment;
        this.topicField = topicField;
        this.settings = settings;
        this.qosKey = qosKey;
        this.messageField = messageField;
    }

    @Override
    public void onClick(final View v) {
        if (fragment.viewModel != null) {
            final String topic = topicField.getText().toString();
            // The QoS string is only parsed here. A missing or non-numeric value prints a stack
            // trace, and publishing still goes on.
            final String qosStr = settings.getString(qosKey);
            try {
                Integer.parseInt(qosStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Math.random() lies in [0,1), so multiplying by 101 gives [0,101) and the int cast
            // yields 0 to 100. For example, 0.5 becomes 50.5, which is sent as "50".
            final double value1 = 0.0 + Math.random() * (100 - 0 + 1.0);
            final int value = (int) value1;
            final String message = String.valueOf(value);
            messageField.setText(message);
            final String message2 = messageField.getText().toString();
            // The connection loop publishes it on this topic.
            final QueuedMessage mqttMessage = new QueuedMessage();
            mqttMessage.setPayload(message2, 1);
            mqttMessage.topic = topic;
            mqttMessage.ready = true;
            // add throws IllegalStateException once the queue already holds its 100 messages, and
            // this method does not catch it.
            fragment.viewModel.messageQueue.add(mqttMessage);
        }
    }
}
