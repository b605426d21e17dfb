/*
 * Builds a settings screen from the horizon_pref preference XML. After the preferences load,
 * change listeners are attached to the TCP switch and the IP address entries, each a
 * PrefChangeListener given this fragment and its own index. Creating the view also fetches the
 * activity-scoped HorizonViewModel into viewModel before the preference list view exists.
 */
package com.Syrotor.ui.horizon.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.Syrotor.Hubble.R;

import androidx.preference.PreferenceFragmentCompat;

import horizonmodel.HorizonViewModel;

import settingsmodel.PrefChangeListener;
import settingsmodel.SettingsViewModel;

public class HorizonSettings extends PreferenceFragmentCompat {
    public HorizonViewModel viewModel;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        try {
            setPreferencesFromResource(R.xml.horizon_pref, rootKey);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, so the preferences are loaded before the
        // findPreference calls below.
        super.onCreate(savedInstanceState);
        // Both keys must exist in horizon_pref, because findPreference returns null for an unknown
        // key.
        findPreference(getString(R.string.switch_tcp)).setOnPreferenceChangeListener(new PrefChangeListener(this,0));
        findPreference(getString(R.string.Pref_IPAddress)).setOnPreferenceChangeListener(new PrefChangeListener(this,1));
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This view model is scoped to this fragment through NewInstanceFactory, unlike the
        // activity-scoped HorizonViewModel.
        SettingsViewModel settingsViewModel = (SettingsViewModel) new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(SettingsViewModel.class);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.viewModel = (HorizonViewModel) new ViewModelProvider((ViewModelStoreOwner) requireActivity()).get(HorizonViewModel.class);
        // The superclass builds the list view that shows the loaded preferences.
        View root = super.onCreateView(inflater,container,savedInstanceState) ;
        return root;
    }
}
