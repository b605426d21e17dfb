package app.modbus2;

import android.os.Bundle;

import com.Syrotor.Hubble.R;

/**
 * The settings screen that ModbusMonitor opens (request code 4): the preferences of
 * xml/pref_settings.
 */
public final class SettingsActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_settings);
    }
}
