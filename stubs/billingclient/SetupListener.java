// Stand-in for the billing library's BillingClientStateListener, joined (as in the first commit,
// where BillingSetupListener plays both parts) with SkuDetailsResponseListener.
package billingclient;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public interface SetupListener {

    void onSetupFinished(BillingResult billingResult);

    void onDisconnected();

    /**
     * Answer to a product details query (QueryPurchasesRequest). Only BillingSetupListener is
     * handed such a query, so a connection listener that makes none may leave this empty.
     */
    default void onSkuDetailsResult(BillingResult billingResult, ArrayList<SkuDetails> skuDetailsList) {
    }
}
