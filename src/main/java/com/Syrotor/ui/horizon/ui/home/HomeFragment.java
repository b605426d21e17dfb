/*
 * Shows the home screen from the activity-wide HorizonViewModel: a status text, a device list, and
 * door-ajar and alarm icons, each bound to view model data. onCreateView wires these views up,
 * then passes the stored IP address and TCP flag into the view model through applySettings. A
 * PortConfig built around this fragment has its task run on every resume and is cancelled on every
 * pause.
 */
package com.Syrotor.ui.horizon.ui.home;

import app.common.PortConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.f_2;
import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

import horizonmodel.HorizonViewModel;
import horizonmodel.ImageObserver;

import app.gallery.BindingObserver;
import app.horizon.DeviceAdapter;

import app.modbus2.AnalyticsLogger;

public class HomeFragment extends Fragment {
    public HorizonViewModel viewModel;
    public DeviceAdapter adapter;
    public static final int defaultIndex = 0;
    public RecyclerView recyclerView;
    /**
     * Built with this fragment; its second argument is 1000 here against 2000 in
     * NotificationsFragment.
     */
    public final PortConfig refreshTask =
            new PortConfig(new f_2(this,23), 1000);
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = null;
        try {

            // Scoping to the activity gives this fragment the same HorizonViewModel instance as
            // every other fragment that asks the activity for it.
            viewModel = (HorizonViewModel) new ViewModelProvider((ViewModelStoreOwner) requireActivity()).get(HorizonViewModel.class);

            root = inflater.inflate(R.layout.fragment_home_horizon, container, false);
            final TextView textView = root.findViewById(R.id.text_home);
            // Observers bound to the view lifecycle owner stop when the view is destroyed, so a
            // recreated view does not collect duplicate observers.
            viewModel.statusText.observe(getViewLifecycleOwner(),new BindingObserver(textView,0));

            final RecyclerView rView2 = root.findViewById(R.id.HorizonRecyclelistView);
            recyclerView = rView2;
            final DeviceAdapter mAdaptor = new DeviceAdapter (root.getContext(),viewModel.items);
            adapter = mAdaptor;
            recyclerView.setAdapter(mAdaptor);

            final ImageView duration = root.findViewById(R.id.HorizonDoorAjarIcon);
            viewModel.doorAjar.observe(getViewLifecycleOwner(),new ImageObserver(duration,0));

            final ImageView alarm = root.findViewById(R.id.HorizonAlarm);
            viewModel.alarm.observe(getViewLifecycleOwner(),new ImageObserver(alarm,1));


            final String IPAddr =  AnalyticsLogger.getIpAddress(getActivity().getBaseContext(), "", false);
            final boolean status = AnalyticsLogger.isTcpEnabled(getActivity().getBaseContext());
            viewModel.applySettings(IPAddr, status);
        }
        catch (Exception e)
        {
            // A failure is only printed: before inflation this returns null, and after it a partly
            // wired view is returned.
            e.printStackTrace();
        }

        return root;
    }

    @Override
     public final void onResume() {
        super.onResume();
        // The task runs on the calling thread while holding refreshTask's monitor.
        synchronized (refreshTask) {
            ((Runnable) refreshTask.task).run();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Counterpart to the run in onResume, so the task is cancelled whenever the fragment
        // leaves the foreground.
        refreshTask.cancel();
    }
}
