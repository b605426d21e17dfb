/*
 * Shows the alarm notifications screen from the activity-wide HorizonViewModel, with a status text
 * and an alarm list. onCreateView binds the status text and hands an AlarmAdapter to an observer
 * of alarmList, so the list is filled from observed data, not when the view is created. As in
 * HomeFragment, a PortConfig task is run on each resume and cancelled on each pause.
 */
package com.Syrotor.ui.horizon.ui.notifications;

import app.common.PortConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.f_2;
import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

import app.gallery.BindingObserver;

import app.horizon.AlarmAdapter;

import horizonmodel.HorizonViewModel;

public class NotificationsFragment extends Fragment {
    public HorizonViewModel viewModel;
    public final PortConfig refreshTask =
            new PortConfig(new f_2(this,24), 2000);
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View root = null;
        try {

            FragmentActivity activity = requireActivity();
            // Activity-scoped, so the fragment shares the view model instance with its activity.
            viewModel = (HorizonViewModel) new ViewModelProvider((ViewModelStoreOwner) activity).get(HorizonViewModel.class);

            root = inflater.inflate(R.layout.fragment_notifications, container, false);
            final TextView textView = root.findViewById(R.id.text_notifications);
            this.viewModel.statusText.observe(getViewLifecycleOwner(), new BindingObserver(textView, 1));

            final RecyclerView rView2 = root.findViewById(R.id.Horizon_AlarmList_recyclerview);
            final AlarmAdapter mAdaptor = new AlarmAdapter(root.getContext());
            // This tells RecyclerView that adapter changes never alter its own size, so it can
            // skip a full relayout on updates.
            rView2.setHasFixedSize(true);
            rView2.setAdapter(mAdaptor);
            // Without a layout manager, a RecyclerView lays out no items.
            rView2.setLayoutManager(new LinearLayoutManager(root.getContext()));
            // Each alarmList value reaches the adapter through this BindingObserver, given
            // argument 2, for as long as the view lives.
            viewModel.alarmList.observe(getViewLifecycleOwner(), new BindingObserver(mAdaptor, 2));
        }
        catch (Exception e)
        {
            // A failure is only printed, and root may then be null or partly wired.
            e.printStackTrace();
        }

        return root;
    }
    @Override
    public final void onResume() {
        super.onResume();
        synchronized (refreshTask) {
            ((Runnable) refreshTask.task).run();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        refreshTask.cancel();
    }
}
