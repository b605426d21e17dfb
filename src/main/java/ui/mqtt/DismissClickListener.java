/*
 * Closes the MQTT settings dialog when clicked, unless the listener was built with action 0, in
 * which case the click leaves the dialog open. The fragment passes 0 for the disconnect button and
 * 1 for the close button.
 */
package ui.mqtt;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int action; // 0 = no action, otherwise dismiss
    public final MqttSettingsFragment fragment;

    public DismissClickListener(final MqttSettingsFragment fragment, final int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        switch (action) {
            case 0:
                final int SETTING_STATE = MqttSettingsFragment.SETTING_STATE;
                break;
            default:
                fragment.dismiss();
                break;
        }
    }
}
