/*
 * Runnable that opens the Play purchase screen for one product of the billing view model's list,
 * choosing what to do by kind. The SkuDetails picked by position goes to the shared billing client
 * over the given activity.
 */
package tasks;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import app.billing.BillingViewModel;

/**
 * Kind 9: starts the Play purchase flow for the product at position of the view model's list.
 */
public final class PurchaseLauncher implements Runnable {
    public final int kind;
    public final BillingViewModel viewModel;
    public final int position;
    public final FragmentActivity activity;

    public PurchaseLauncher(BillingViewModel viewModel, int position, FragmentActivity activity, int kind) {
        this.kind = kind;
        this.viewModel = viewModel;
        this.position = position;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9:
                // position must lie inside the list the view model currently holds, or get throws;
                // each entry is cast to SkuDetails.
                SkuDetails sku = (SkuDetails) ((List) viewModel.purchaseList.getValue()).get(position);
                // Play returns the purchase outcome through the client's purchase listener, not
                // through this method.
                BillingViewModel.billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build());
                return;
            // Any other kind does nothing.
            default:
                return;
        }
    }
}
