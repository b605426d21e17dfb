/*
 * Shows the static help screen by inflating fragment_help with attach set to false, so the
 * fragment manager, not the inflater, adds the view to container.
 */
package com.Syrotor.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.Syrotor.Hubble.R;

public class HelpFragment extends Fragment {


    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }
}
