// Stand-in for the billing library's PurchasesResponseListener (answer to queryPurchasesAsync).
package billingclient;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface QueryListener {

    void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases);
}
