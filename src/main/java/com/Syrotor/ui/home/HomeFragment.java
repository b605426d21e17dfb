/*
 * Shows the home screen by inflating fragment_home with no further setup, returning the root
 * unattached so the fragment manager can add it to container.
 */
package com.Syrotor.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.Syrotor.Hubble.R;

public class HomeFragment extends Fragment {


    public HomeFragment() {

    }


    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_home, container, false);
        return root;
    }
}
