/*
 * Saves the connection fields of the MQTT settings dialog and starts a connection attempt. On
 * click it copies the five text fields into the shared settings bundle under the keys passed in,
 * and writes that bundle through AnalyticsLogger.syncSettings. It then hands the bundle to the
 * view model and asks the view model to start the connection thread. The fragment builds one
 * instance per view, holding its own field and key references.
 */
package ui.mqtt;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.modbus2.AnalyticsLogger;

public final class MqttConnectClickListener implements View.OnClickListener {
    public final MqttSettingsFragment fragment;
    public final EditText serverUriField;
    public final EditText clientIdField;
    public final EditText usernameField;
    public final EditText passwordField;
    public final EditText topicField;
    /**
     * The same bundle the fragment loaded at view creation. It is cleared and refilled on each
     * click, so after a click it holds only the five keys below. The QoS key and the enable flag
     * that the other listeners and the label read are gone from it.
     */
    public final Bundle settings;
    public final String serverUriKey;
    public final String clientIdKey;
    public final String usernameKey;
    public final String passwordKey;
    public final String topicKey;

    public MqttConnectClickListener(final MqttSettingsFragment fragment,
                             final EditText serverUriField,
                             final EditText clientIdField,
                             final EditText usernameField,
                             final EditText passwordField,
                             final EditText topicField,
                             final Bundle settings,
                             final String serverUriKey,
                             final String clientIdKey,
                             final String usernameKey,
                             final String passwordKey,
                             final String topicKey) {
        this.fragment = fragment;
        this.serverUriField = serverUriField;
        this.clientIdField = clientIdField;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.topicField = topicField;
        this.settings = settings;
        this.serverUriKey = serverUriKey;
        this.clientIdKey = clientIdKey;
        this.usernameKey = usernameKey;
        this.passwordKey = passwordKey;
        this.topicKey = topicKey;
    }

    @Override
    public void onClick(final View v) {
        final int SETTING_STATE = MqttSettingsFragment.SETTING_STATE;
        final String serverUri = serverUriField.getText().toString();
        final String clientId = clientIdField.getText().toString();
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        final String samplepub = topicField.getText().toString();

        // Clearing first makes the bundle hold exactly the five values written next.
        settings.clear();
        settings.putString(serverUriKey, serverUri);
        settings.putString(clientIdKey, clientId);
        settings.putString(usernameKey, username);
        settings.putString(passwordKey, password);
        settings.putString(topicKey, samplepub);

        // Persists the bundle through the application context. getContext() returns a context only
        // while the fragment is attached.
        AnalyticsLogger.syncSettings(fragment.getContext().getApplicationContext(), settings);

        // Each view-model call is guarded separately, because the fragment sets viewModel to null
        // in onDestroy.
        if (fragment.viewModel != null) fragment.viewModel.loadSettings(settings);
        // The connection thread reads the settings just saved.
        if (fragment.viewModel != null) fragment.viewModel.startConnection();

    }
}
