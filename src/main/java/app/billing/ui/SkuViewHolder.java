/*
 * Keeps direct references to the five child views of one product row, taken from the binding so
 * onBindViewHolder needs no lookups; the binding's root layout becomes the item view.
 */
package app.billing.ui;

import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.FragmentUpgradeItemListDialogBinding;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class SkuViewHolder extends RecyclerView.ViewHolder {
    public final TextView descriptionView;
    public final Button purchaseButton;
    public final TextView indexText;
    public final TextView nameView;
    public final TextView priceView;


    public SkuViewHolder(FragmentUpgradeItemListDialogBinding binding) {
        super((LinearLayoutCompat) binding.root);
        // The binding's plain text view, which the adapter fills with the row position.
        this.indexText = binding.text;
        this.purchaseButton = (Button) binding.btnPurchase;
        this.descriptionView = (TextView) binding.txtDescription;
        this.nameView = (TextView) binding.txtProductName;
        this.priceView = (TextView)binding. txtPrice;
    }
}
