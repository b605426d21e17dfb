// Stand-in for the billing library's product details service call (querySkuDetailsAsync), which
// the first commit runs through BillingClient.executeAsync. There is no Play Store to describe the
// products, so the answer holds one entry for exactly each id asked for: the id as its title and
// a placeholder price ("-"). Offering a product owns nothing: a purchase flow still ends without
// a purchase.
package billingclient;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class QueryPurchasesRequest implements Callable<Void> {
    private final BillingClient client;
    private final String skuType;
    private final List<String> skus;
    private final SetupListener listener;

    public QueryPurchasesRequest(BillingClient client, String skuType, List<String> skus, SetupListener listener) {
        this.client = client;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() throws Exception {
        final ArrayList<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", skuType)
                    .put("title", sku).put("price", "-").toString()));
        }
        client.postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResult(BillingResponse.OK, details);
            }
        });
        return null;
    }
}
