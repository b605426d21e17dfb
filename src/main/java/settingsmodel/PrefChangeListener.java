package settingsmodel;

import android.content.Context;

import androidx.preference.Preference;

import com.Syrotor.ui.horizon.ui.settings.HorizonSettings;

import app.modbus2.AnalyticsLogger;

/**
 * HorizonSettings' entries: kind 0 the TCP/IP switch, kind 1 the IP address. A change is handed
 * to the Horizon view model with the other entry's stored value; an address that is no IPv4
 * address is refused.
 */
public final class PrefChangeListener implements Preference.OnPreferenceChangeListener {
    public final HorizonSettings fragment;
    public final int kind;

    public PrefChangeListener(HorizonSettings fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        Context context = preference.getContext();
        switch (kind) {
            case 0:
                fragment.viewModel.applySettings(AnalyticsLogger.getIpAddress(context, "", false), (Boolean) newValue);
                return true;
            default:
                String host = (String) newValue;
                if (!AnalyticsLogger.isValidHost(host)) {
                    return false;
                }
                fragment.viewModel.applySettings(host, AnalyticsLogger.isTcpEnabled(context));
                return true;
        }
    }
}
