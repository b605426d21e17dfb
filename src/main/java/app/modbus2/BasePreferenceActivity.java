/*
 * Base for preference screens, holding one summary listener that every bound preference shares.
 */
package app.modbus2;

import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public abstract class BasePreferenceActivity extends PreferenceActivity {
    public static final PreferenceSummaryListener summaryListener = new PreferenceSummaryListener();

    public static void bindPreferenceSummaryToValue(Preference preference) {
        PreferenceSummaryListener listener = summaryListener;
        preference.setOnPreferenceChangeListener(listener);
        // Calls the listener once by hand with the stored string, or "" when nothing is stored, so
        // it sees the current value at once rather than only on the next change.
        listener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
}
