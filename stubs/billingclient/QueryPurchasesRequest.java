// Stand-in for the billing library's product details service call (querySkuDetailsAsync), which
// the first commit runs through BillingClient.executeAsync. No product is offered here, so the
// answer is an empty list.
package billingclient;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class QueryPurchasesRequest implements Callable<Void> {
    private final BillingClient client;
    private final SetupListener listener;

    public QueryPurchasesRequest(BillingClient client, String skuType, List<String> skus, SetupListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public Void call() {
        client.postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResult(BillingResponse.OK, new ArrayList<SkuDetails>());
            }
        });
        return null;
    }
}
