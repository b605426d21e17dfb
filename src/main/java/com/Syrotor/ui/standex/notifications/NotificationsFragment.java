/*
 * Shows the text held by a fragment-scoped NotificationsViewModel in one label, updating it
 * whenever the model's text changes.
 */
package com.Syrotor.ui.standex.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStoreOwner;

import app.notifications.NotificationsViewModel;

import com.Syrotor.Hubble.R;

public class NotificationsFragment extends Fragment {

    public NotificationsViewModel notificationsViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        notificationsViewModel =
                (NotificationsViewModel) new ViewModelProvider((ViewModelStoreOwner) this).get(NotificationsViewModel.class);

        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        final TextView textView = root.findViewById(R.id.text_notifications);
        // The observer is bound to the view lifecycle, so it stops with the view; String.valueOf
        // turns a null value into "null".
        notificationsViewModel.text.observe(getViewLifecycleOwner(), s -> textView.setText(String.valueOf(s)));
        return root;
    }
}
