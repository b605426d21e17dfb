/*
 * Holds, as handed in, the seven views of one upgrade row, so code filling the row reaches them
 * through fields instead of repeated lookups; nothing here inflates or finds views.
 */
package androidx.appcompat.widget;

import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * The views of one row of layout fragment_upgrade_item_list_dialog.
 */
public final class FragmentUpgradeItemListDialogBinding {
    public final LinearLayoutCompat root;
    public final Button btnPurchase;
    public final CardView cardPurchase;
    public final TextView text;
    public final TextView txtDescription;
    public final TextView txtPrice;
    public final TextView txtProductName;

    /**
     * The arguments must follow the field order; four of them are TextViews, so passing two of
     * those in swapped order still compiles and fills the wrong text.
     */
    public FragmentUpgradeItemListDialogBinding(LinearLayoutCompat root, Button btnPurchase, CardView cardPurchase,
            TextView text, TextView txtDescription, TextView txtPrice, TextView txtProductName) {
        this.root = root;
        this.btnPurchase = btnPurchase;
        this.cardPurchase = cardPurchase;
        this.text = text;
        this.txtDescription = txtDescription;
        this.txtPrice = txtPrice;
        this.txtProductName = txtProductName;
    }
}
