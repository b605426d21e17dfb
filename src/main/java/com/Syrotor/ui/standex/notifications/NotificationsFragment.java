package com.Syrotor.ui.standex.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.d1_2;

import notifications.NotificationsViewModel;

import com.Syrotor.Hubble.R;

public class NotificationsFragment extends Fragment {

    public NotificationsViewModel notificationsViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        notificationsViewModel =
                (NotificationsViewModel) new d_2((d1_2) this).h(NotificationsViewModel.class);

        View root = inflater.inflate(R.layout.fragment_notifications, container, false);
        // The layout must contain text_notifications. Otherwise findViewById returns null and the
        // lambda throws on the first value it gets.
        final TextView textView = root.findViewById(R.id.text_notifications);
        // String.valueOf shows a null value as the text "null".
        notificationsViewModel.text.e(getViewLifecycleOwner(), s -> textView.setText(String.valueOf(s)));
        return root;
    }
}
