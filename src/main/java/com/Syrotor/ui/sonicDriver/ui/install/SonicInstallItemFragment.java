/*
 * Shows the view model's parameters in a RecyclerView, either as one column or as a grid. The grid
 * width comes from the "column-count" argument, which onCreate reads before the view is made. The
 * view model is scoped to this fragment, and its parameters are loaded on first use, then handed
 * as LiveData to SonicItemAdapter.
 */
package com.Syrotor.ui.sonicDriver.ui.install;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

import app.flowmeter.FlowMeterViewModel;

import adapter.SonicItemAdapter;

public class SonicInstallItemFragment extends Fragment {

    /**
     * Stays 1 unless the arguments carry a column count; a bundle without that key yields 0, which
     * still gives a single-column list.
     */
    public int columnCount = 1;

    public SonicInstallItemFragment() {
    }


    @Override
    public final View onCreateView(@SuppressLint("UnknownNullness") LayoutInflater inflater, @SuppressLint("UnknownNullness") ViewGroup container, @SuppressLint("UnknownNullness") Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sonic_fragment_item_list, container, false);
        // Scoped to this fragment, so this is a different instance from the activity-scoped one
        // used on the connect screen.
        FlowMeterViewModel viewModel = (FlowMeterViewModel) new ViewModelProvider((ViewModelStoreOwner) this).get(FlowMeterViewModel.class);
        // If the layout root is not a RecyclerView, the view is returned as inflated, with no
        // layout manager or adapter.
        if(view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // For example, a column count of 3 gives a three-column GridLayoutManager, while 0 or
            // 1 gives a vertical list.
            if(columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));

            }else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // Loads only while the list is still null, so a retained view model keeps the list it
            // already has.
            if(viewModel.parameters == null) {
                viewModel.loadParameters();
            }
            MutableLiveData parameters = viewModel.parameters;
            SonicItemAdapter itemAdapter = new SonicItemAdapter(parameters);
            recyclerView.setAdapter(itemAdapter);


        }
        return view;
    }

    @Override
    public final void onCreate(@SuppressLint("UnknownNullness") Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }


    }
}
