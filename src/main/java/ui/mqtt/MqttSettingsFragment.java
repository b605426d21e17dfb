/*
 * Shows the MQTT connection dialog and wires its buttons to the shared MqttViewModel.
 * onViewCreated obtains the activity-scoped view model and fills the fields from the settings
 * bundle returned by AnalyticsLogger.syncSettings. It then gives that same bundle and the field
 * views to the connect, publish, subscribe and close listeners, which read the fragment's
 * viewModel field on each click. onResume runs the throttler's task, and onPause cancels the
 * throttler. onDestroyView and onDestroy drop the view references and the view model, so clicks
 * that arrive late find null and do nothing.
 */
package ui.mqtt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.Syrotor.Hubble.R;

import app.common.PortConfig;
import app.modbus2.AnalyticsLogger;

public class MqttSettingsFragment extends DialogFragment {

    /**
     * A constant 0, read on click by the action-0 dismiss listener and by the connect listener.
     */
    public static final int SETTING_STATE = 0;

    /**
     * Built with the value 1000 and a task bound to this fragment. onResume runs the task
     * directly, and onPause cancels the throttler.
     */
    public final PortConfig throttler = new PortConfig(new androidx.activity.f_2(this, 20), 1000);
    /**
     * Activity-scoped, so it outlives this dialog. It is set in onViewCreated and set to null in
     * onDestroy.
     */
    public MqttViewModel viewModel;
    public View fillButton;
    public TextView addToBoardView;


    public MqttSettingsFragment() {
        super();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_m_q_t_t_settings, container, /* attachToRoot= */ false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModel = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // loadSettings stops calling the error listener, which still refers to this fragment, once
        // the view is gone.
        if (viewModel != null) viewModel.reportErrors = false;

        fillButton = null;
        addToBoardView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        throttler.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the task on the calling thread while holding the throttler's monitor.
        synchronized (throttler) {
            ((Runnable) throttler.task).run();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looked up only when no view model is held. A provider keyed on the activity returns the
        // same instance to every fragment of that activity.
        if (viewModel == null) {
            viewModel = (MqttViewModel) new ViewModelProvider((ViewModelStoreOwner) requireActivity()).get(MqttViewModel.class);
        }

        final String pref_UseMQTTKey = getString(R.string.pref_UseMQTTKey);
        final String mqttServerURIKey = getString(R.string.mqttServerURIKey);
        final String mqttclinetidKey = getString(R.string.mqttclinetidKey);
        final String mqttusernamekey = getString(R.string.mqttusernamekey);
        final String mqttpasswordkey = getString(R.string.mqttpasswordkey);
        final String mqttsampleTopicKey = getString(R.string.mqttsampleTopicKey);
        final String mqtt_qos_key = getString(R.string.mqtt_qos_key);
        // Called with null, it returns the stored settings as a bundle, and that bundle is shared
        // by the listeners wired below.
        final Bundle settings = AnalyticsLogger.syncSettings(getContext().getApplicationContext(), null);
        final EditText editTextServerUri = view.findViewById(R.id.edittext_server_uri);
        editTextServerUri.setText(settings.getString(mqttServerURIKey));
        final EditText editTextClientId = view.findViewById(R.id.edittext_client_id);
        editTextClientId.setText(settings.getString(mqttclinetidKey));
        final EditText editTextUsername = view.findViewById(R.id.edittext_username);
        editTextUsername.setText(settings.getString(mqttusernamekey));
        final EditText editTextPassword = view.findViewById(R.id.edittext_password);
        editTextPassword.setText(settings.getString(mqttpasswordkey));
        final EditText editTextpubTopic = view.findViewById(R.id.edittext_pubtopic);
        editTextpubTopic.setText(settings.getString(mqttsampleTopicKey));
        final EditText pubMessage = view.findViewById(R.id.mqtt_pubmsg);
        final EditText editTextsubtopic = view.findViewById(R.id.edittext_subscribe_topic);
        // The subscribe field starts with the same sample topic as the publish field.
        editTextsubtopic.setText(settings.getString(mqttsampleTopicKey));
        final TextView mqttqos = view.findViewById(R.id.mqtt_qos);
        mqttqos.setText(settings.getString(mqtt_qos_key));
        // button to store the entered settings and pass them to the view model
        view.findViewById(R.id.mqtt_connect).setOnClickListener(new MqttConnectClickListener(this, editTextServerUri, editTextClientId, editTextUsername, editTextPassword, editTextpubTopic, settings, mqttServerURIKey, mqttclinetidKey, mqttusernamekey, mqttpasswordkey, mqttsampleTopicKey));
        // Action 0 keeps the dialog open when the disconnect button is pressed.
        view.findViewById(R.id.button_disconnect).setOnClickListener(new DismissClickListener(this, 0));
        view.findViewById(R.id.mqtt_publish).setOnClickListener(new MqttPublishClickListener(this, editTextpubTopic, settings, mqtt_qos_key, pubMessage));
        view.findViewById(R.id.mqtt_subscribe).setOnClickListener(new MqttSubscribeClickListener(this, editTextsubtopic, settings, mqtt_qos_key));
        // Kind 0 reads this field only while the view model exists.
        view.findViewById(R.id.mqtt_unsubscribe).setOnClickListener(new DispatchClickListener(0, this, editTextsubtopic));
        fillButton = view.findViewById(R.id.fillbutton3);

        try {
            final TextView pubTopic = view.findViewById(R.id.tvMQTT);
            String connectionInfo = pubTopic.getText().toString();
            // getBoolean returns false for a missing key, so the label then shows logging off.
            final boolean useMQTT = Boolean.valueOf(settings.getBoolean(pref_UseMQTTKey));
            if (useMQTT) {
                pubTopic.setText(connectionInfo + getString(R.string.logging_on));
            } else {
                pubTopic.setText(connectionInfo + getString(R.string.logging_off));
            }
        } catch (
                Exception ex2) {
            // Any failure while building the label is printed, and the rest of the setup
            // continues.
            ex2.printStackTrace();
        }
        // button to close view
        view.findViewById(R.id.mqtt_close).setOnClickListener(new DismissClickListener(this, 1));
        addToBoardView = view.findViewById(R.id.mqtt_addtoboard);
        // handle errors

        viewModel.errorListener = new androidx.recyclerview.widget.b0_2(this);
    }

}
