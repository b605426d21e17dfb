/*
 * Shows one line of text from a NotificationsViewModel kept in this fragment's own ViewModel
 * store. The label updates whenever the model's text changes. onCreateView gets the model,
 * inflates the layout, checks that the label exists and ties the observer to the view's lifecycle.
 */
package com.Syrotor.ui.sonicDriver.ui.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStoreOwner;

import com.Syrotor.Hubble.R;

import app.notifications.NotificationsViewModel;
import app.util.PermissionUtils;

public class NotificationsFragment extends Fragment {

    public NotificationsViewModel notificationsViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        notificationsViewModel =
                (NotificationsViewModel) new ViewModelProvider((ViewModelStoreOwner) this).get(NotificationsViewModel.class);

        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        // If the label is absent, creation stops here with the view's resource name rather than
        // returning a screen that cannot show the text.
        final TextView textView = (TextView) PermissionUtils.findChildViewById(R.id.text_notifications, view);
        if (textView == null) {
            String resourceName = view.getResources().getResourceName(R.id.text_notifications);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        // The cast needs the layout's root to be a LinearLayout; any other root throws
        // ClassCastException.
        LinearLayout layout = (LinearLayout) view;
        // The view lifecycle owner drops this observer when the view is destroyed, and
        // String.valueOf shows a null value as the text "null".
        notificationsViewModel.text.observe(getViewLifecycleOwner(), s -> ((TextView) textView).setText(String.valueOf(s)));
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
