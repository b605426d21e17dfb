/*
 * Bottom-sheet dialog that lists purchasable items from an activity-scoped BillingViewModel in a
 * one-column RecyclerView. onCreateView inflates a layout whose root must itself be the
 * RecyclerView. onViewCreated then links the view model to this fragment by turning logging on and
 * passing it the message handler and the application context. It also installs a SkuListAdapter
 * and posts a delayed task on that handler. onDetach reverses the link by turning logging off,
 * dropping the handler and clearing initialized, so it relies on onViewCreated having set
 * viewModel first.
 */
package com.Syrotor.ui.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.b_2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.billing.ui.BillingMessageHandler;
import app.billing.ui.SkuListAdapter;

import app.billing.BillingViewModel;

@SuppressWarnings("unused")
public class UpgradeItemListDialogFragment extends BottomSheetDialogFragment {
    public static final int DEFAULT_ITEM_COUNT = 0;
    public BillingViewModel viewModel;
    public SkuListAdapter adapter;
    public RecyclerView recyclerView;
    public View rootView;

    /**
     * Messages for this fragment arrive through a BillingMessageHandler built with this fragment
     * and code 0; onViewCreated gives this handler to the view model and onDetach takes it back.
     */
    public final Handler handler = new Handler(new BillingMessageHandler(this, 0));
    public boolean initialized = false;


    /**
     * parentHandler is neither stored nor used.
     */
    public UpgradeItemListDialogFragment(@Nullable Handler parentHandler) {
        // onViewCreated reads its arguments before it sets the list adapter
        setArguments(new Bundle());
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade_list_dialog, container, false);
        if (view == null) {
            throw new NullPointerException("rootView");
        }
        // The cast throws ClassCastException unless the inflated root is a RecyclerView, and
        // onViewCreated casts the same view again.
        return (RecyclerView) view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        viewModel.logEnabled = false;
        viewModel.handler = null;
        initialized = false;
    }

    @Override
    public final void dismiss() {
        super.dismiss();
    }

    @Override
    public final void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public final Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

    }


    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        try {
            // The view model is fetched once per fragment instance, and because the provider is
            // keyed on the activity, every fragment of that activity gets the same view model.
            if (viewModel == null) {
                FragmentActivity parentActivity = requireActivity();
                viewModel = (BillingViewModel) new ViewModelProvider((ViewModelStoreOwner) parentActivity).get(BillingViewModel.class);
                viewModel.logEnabled = true;
                viewModel.handler = handler;
                viewModel.context = parentActivity.getApplicationContext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            recyclerView = (RecyclerView) view;
            Context context = getContext();

            recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
            getArguments().getInt("item_count");
            adapter = new SkuListAdapter(this, viewModel);

            recyclerView.setAdapter(adapter);
            initialized = true;
            // initialized is set before the post, and the task with code 12 runs on this handler
            // 3000 ms later.
            handler.postDelayed(new b_2(this, 12), 3000);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
