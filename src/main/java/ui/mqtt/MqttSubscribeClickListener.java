/*
 * Hands the subscribe topic typed in the MQTT dialog to the view model. On click it reads the
 * topic field and the stored QoS string, then sets the view model's volatile subscribeTopic.
 * Nothing happens when the fragment no longer holds a view model.
 */
package ui.mqtt;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public final class MqttSubscribeClickListener implements View.OnClickListener {
    public final MqttSettingsFragment fragment;
    public final EditText subscribeTopicField;
    public final Bundle settings;
    public final String qosKey;

    public MqttSubscribeClickListener(final MqttSettingsFragment fragment,
                               final EditText subscribeTopicField,
                               final Bundle settings,
                               final String qosKey) {
        this.fragment = fragment;
        this.subscribeTopicField = subscribeTopicField;
        this.settings = settings;
        this.qosKey = qosKey;
    }

    @Override
    public void onClick(final View v) {
        if (fragment.viewModel != null) {

            final String subscribetopic = subscribeTopicField.getText().toString();
            // A QoS that is missing or not a number only prints a stack trace, and the topic is
            // still set.
            final String qosstr = settings.getString(qosKey);
            try {
                Integer.parseInt(qosstr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // The connection loop subscribes to it.
            fragment.viewModel.subscribeTopic = subscribetopic;
        }
    }
}
