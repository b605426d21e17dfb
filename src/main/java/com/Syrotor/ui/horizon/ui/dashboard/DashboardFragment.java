/*
 * Inflates the sonic_fragment_connect layout and returns it as the fragment's view, after getting
 * a DashboardViewModel.
 */
package com.Syrotor.ui.horizon.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;

import com.Syrotor.Hubble.R;

import dashboardmodel.DashboardViewModel;

public class DashboardFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view model is scoped to this fragment, not its activity, and NewInstanceFactory
        // builds it with its no-argument constructor on first request.
        DashboardViewModel dashboardViewModel = (DashboardViewModel) new ViewModelProvider(this, new ViewModelProvider.NewInstanceFactory()).get(DashboardViewModel.class);
        // With attachToRoot false, the container only supplies layout parameters and the fragment
        // manager attaches the view.
        View root = inflater.inflate(R.layout.sonic_fragment_connect, container, false);

        return root;
    }
}
