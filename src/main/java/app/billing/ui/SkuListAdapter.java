/*
 * Shows the SkuDetails held in BillingViewModel.purchaseList as RecyclerView rows.
 * onCreateViewHolder inflates the item layout, checks each required child and wraps them in a
 * binding. onBindViewHolder lazily creates purchaseList, starting f_2 with code 16 on the view
 * model, fills the row texts and styles the purchase button by owned or product state. It then
 * attaches a PurchaseClickListener carrying the row's SKU and position.
 */
package app.billing.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.f_2;
import androidx.appcompat.widget.FragmentUpgradeItemListDialogBinding;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingViewModel;
import com.Syrotor.Hubble.R;
import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/*
  Product list adapter for RecyclerView
 */
public final class SkuListAdapter extends RecyclerView.Adapter<SkuViewHolder> {

     public final BillingViewModel billingVM_19;
    public final UpgradeItemListDialogFragment fragment;

    public SkuListAdapter(UpgradeItemListDialogFragment fragment, BillingViewModel billingViewModel) {
        super();
        this.fragment = fragment;
        this.billingVM_19 = billingViewModel;
    }

    @Override
    public final int getItemCount() {
        // The count comes from countPurchases, not from the list, so purchaseList must hold at
        // least that many entries or get(position) in onBindViewHolder throws.
        return this.billingVM_19.countPurchases();
    }

    @Override
    public final long getItemId(int position) {
        // Keeps RecyclerView's default, which is NO_ID unless stable ids are supplied elsewhere.
        return super.getItemId(position);
    }

    @Override
    public final void onBindViewHolder(SkuViewHolder holder, int position) {
        BillingViewModel billingViewModel = billingVM_19;
        MutableLiveData productDetailsList = billingViewModel.purchaseList;
       // With no list yet, an empty MutableLiveData is installed and f_2 is run on the view model
       // before anything is read.
       if (productDetailsList == null) {
            productDetailsList = new MutableLiveData();
            billingViewModel.purchaseList = (MutableLiveData) productDetailsList;
            new f_2(billingViewModel, 16).run();
        }

        MutableLiveData x2 = billingViewModel.purchaseList;
        if (x2 != null) {
            MutableLiveData w = billingViewModel.purchaseList;
            if (w == null) {
                productDetailsList = new MutableLiveData();
                billingViewModel.purchaseList = (MutableLiveData) productDetailsList;
                new f_2(billingViewModel, 16).run();
            }

            // An unset value or a position past the list's end throws here, outside any catch.
            SkuDetails sku = (SkuDetails) ((List) billingViewModel.purchaseList.getValue()).get(position);
            if (sku != null) {
                // Shows the zero-based position, so the first row reads 0.
                holder.indexText.setText(String.valueOf(position));
                SkuDetails details = sku;
                String title = details.getTitle();
                holder.nameView.setText(title);
                String price = details.getPrice();
                holder.priceView.setText(price);
                String description = details.getDescription();
                holder.descriptionView.setText(description);

                boolean p;
                try {
                    String purchaseId = details.getSku();
                    // A failing lookup is treated as not purchased, so the row falls through to
                    // getProductState.
                    p = billingViewModel.isProductPurchased(purchaseId);
                } catch (Exception e) {
                    e.printStackTrace();
                    p = false;
                }

                Button btn = holder.purchaseButton;
                byte c;
                // Owned rows get a disabled button; color 0 makes the background transparent and
                // drawable ids of 0 remove every compound icon.
                if (p) {
                    btn.setEnabled(false);
                    btn.setText("OWNED");
                    btn.setBackgroundColor(0);
                    btn.setTextColor(-16524603);
                    c = 0;
                    int ix = 0;
                    btn.setCompoundDrawablesWithIntrinsicBounds(c, ix, c, ix);
                } else {

                    int state = this.billingVM_19.getProductState(sku);
                    String text;
                    // State 1 reads Owned, 2 reads PENDING, and any other value, including 0,
                    // reads Purchase.
                    switch (state) {
                        case 1:
                            text = "Owned";
                            break;
                        case 2:
                            text = "PENDING";
                            break;
                        default:
                            text = "Purchase";


                    }
                    btn.setText(text);
                }
            }

            // Set on every bind, replacing the listener left by an earlier binding of this
            // recycled holder.
            holder.purchaseButton.setOnClickListener(new PurchaseClickListener(this, sku, position));
        }
    }

    @Override
    public final SkuViewHolder onCreateViewHolder(ViewGroup vg, int assessments) {
        LayoutInflater inflate = LayoutInflater.from(vg.getContext());
        View resultView = inflate.inflate(R.layout.fragment_upgrade_item_list_dialog, vg, false);
        // id reported when a required child view is missing
        int missingId = R.id.btnPurchase;
        // missingId always holds the id being looked up, so the first absent child is named; e.g.
        // with btnPurchase found but card_purchase absent, the error names card_purchase.
        Button button = (Button) resultView.findViewById(R.id.btnPurchase);
        if (button != null) {
            missingId = R.id.card_purchase;
            CardView card = (CardView) resultView.findViewById(R.id.card_purchase);
            if (card != null) {
                missingId = R.id.text;
                TextView text = (TextView) resultView.findViewById(R.id.text);
                if (text != null) {
                    missingId = R.id.txt_description;
                    TextView description = (TextView) resultView.findViewById(R.id.txt_description);
                    if (description != null) {
                        missingId = R.id.txt_price;
                        TextView price = (TextView) resultView.findViewById(R.id.txt_price);
                        if (price != null) {
                            missingId = R.id.txt_product_name;
                            TextView productName = (TextView) resultView.findViewById(R.id.txt_product_name);
                            if (productName != null) {
                                // The cast requires the layout root to be a LinearLayoutCompat.
                                LinearLayoutCompat root = (LinearLayoutCompat) resultView;
                                FragmentUpgradeItemListDialogBinding binding = new FragmentUpgradeItemListDialogBinding(root, button, card, text, description, price, productName);
                                return new SkuViewHolder(binding);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the full package:id/name form, which is appended to the message.
        String error = "Missing required view with ID: ".concat(resultView.getResources().getResourceName(missingId));
        throw new NullPointerException(error);
    }
}
