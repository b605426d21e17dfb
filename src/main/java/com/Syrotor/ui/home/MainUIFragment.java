/*
 * Binds the monitor-point list to the host ModbusMonitor activity. onCreateView stores the host in
 * monitor and uses its pointAdapter, so the host must be a ModbusMonitor or the cast fails.
 * onActivityCreated, which runs after it, asks the host to schedule a UI refresh.
 */
package com.Syrotor.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;

import com.Syrotor.Hubble.ModbusMonitor;
import com.Syrotor.Hubble.R;

public class MainUIFragment extends Fragment {

    public ModbusMonitor monitor = null;

    @Override
    public final void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // monitor was set in onCreateView, which runs before this callback.
        monitor.scheduleUiRefresh();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_mm_home, container, false);
        monitor = (ModbusMonitor) getActivity();
        ListView list = (ListView) root.findViewById(R.id.lvMonitorPoints);
        // The same adapter supplies the rows and also handles taps and long presses on them.
        list.setAdapter(monitor.pointAdapter);
        list.setOnItemClickListener(monitor.pointAdapter);
        list.setOnItemLongClickListener(monitor.pointAdapter);
        // With no point there is no row to long-press: the empty view sends MSG_ADD_ITEM instead.
        list.setEmptyView(root.findViewById(R.id.txtAddFirstPoint));
        list.getEmptyView().setOnClickListener(v -> AnalyticsLogger.sendMessage(0, MessageType.MSG_ADD_ITEM, monitor.commHandler));
        return root;
    }
}
