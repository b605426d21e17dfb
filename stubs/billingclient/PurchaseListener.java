// Stand-in for the billing library's PurchasesUpdatedListener, joined with the acknowledge and
// consume response listeners, all three of which BillingViewModel answers.
package billingclient;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

    void onAcknowledged(BillingResult billingResult);

    void onConsumed(BillingResult billingResult, String purchaseToken);
}
