/*
 * Shows each new preference value as its summary and always accepts the change.
 */
package app.modbus2;

import android.preference.Preference;

public final class PreferenceSummaryListener implements Preference.OnPreferenceChangeListener {

    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {
        preference.setSummary(value.toString());
        return true;
    }
}
