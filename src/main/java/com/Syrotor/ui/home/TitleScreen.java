/*
 * Title screen with a console button, a help link, the app version label and an exit button, shown
 * with the action bar hidden. onAttach keeps the host as a ScreenListener when it implements one
 * and leaves listener null otherwise. onCreateView wires the views in two separately guarded
 * blocks, so a failure in the first still lets the version label and exit button be set. onResume
 * hides the host's action bar each time the screen returns.
 */
package com.Syrotor.ui.home;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.Syrotor.Hubble.R;

import screen.ExitClickListener;
import screen.ScreenListener;

import app.bluetooth.dialog.ClickDispatcher;

public class TitleScreen extends Fragment {

    public static final int DEFAULT_CODE = 0;
    public ScreenListener listener;

    public TitleScreen() { }

    @Override
    public final void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            listener = (ScreenListener) context;
        } catch (ClassCastException e) {
            // the host activity does not implement ScreenListener
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mm_title_screen, container, false);
        if (root != null) {
            try {
                View connectBtn = root.findViewById(R.id.mm_console_btn);
                // Clicks on the console button go to a ClickDispatcher built with the root view
                // and code 2.
                connectBtn.setOnClickListener(new ClickDispatcher(root, 2));
                TextView help = root.findViewById(R.id.help_btn);
                // LinkMovementMethod lets links inside the help text respond to taps.
                help.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            PackageInfo pInfo = getActivity().getBaseContext().getPackageManager().getPackageInfo(getActivity().getBaseContext().getPackageName(), 0);
            // For example, a versionName of 2.1 is shown as v2.1.
            String currentAppVersion = "v" + pInfo.versionName;
            TextView appver = root.findViewById(R.id.appver);
            appver.setText(currentAppVersion);
            // The exit button is wired inside the package lookup guard, so a NameNotFoundException
            // leaves it without a listener.
            Button exitBtn = root.findViewById(R.id.mm_console_exit);
            TitleScreen cls = this;
            exitBtn.setOnClickListener(new ExitClickListener(cls));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The cast requires an AppCompatActivity host, and getSupportActionBar returns null when
        // no action bar is set, which the check skips.
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

    }
}
