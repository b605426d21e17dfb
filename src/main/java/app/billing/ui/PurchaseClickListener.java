/*
 * Click handler for one product row's purchase button. It stores the row's SkuDetails as the
 * selected SKU in the adapter's view model, then runs a PurchaseLauncher with the dialog's view
 * model, row position and host activity. Every failure is printed and swallowed.
 */
package app.billing.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.billing.BillingViewModel;
import tasks.PurchaseLauncher;
import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.android.billingclient.api.SkuDetails;

public final class PurchaseClickListener implements View.OnClickListener {

    public final SkuListAdapter adapter;
    public final SkuDetails sku;
    public final int position;
    public PurchaseClickListener(SkuListAdapter adapter, SkuDetails sku, int position) {
        this.adapter = adapter;
        this.sku = sku;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        try {
            adapter.billingVM_19.selectedSku.setValue(this.sku);
            UpgradeItemListDialogFragment fragment = this.adapter.fragment;
            BillingViewModel viewModel = fragment.viewModel;
            // requireActivity throws IllegalStateException when the fragment is not attached, and
            // the outer catch absorbs it.
            FragmentActivity activity = fragment.requireActivity();
            try {
                new PurchaseLauncher(viewModel, position, activity, 9).run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
