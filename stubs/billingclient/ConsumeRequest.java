// Stand-in for the billing library's acknowledge (mode 1) and consume (mode 0) service calls,
// which the first commit runs through BillingClient.executeAsync. Only a purchase the user owns
// (one a test added) can be acknowledged or consumed; consuming it takes it away.
package billingclient;

import java.util.concurrent.Callable;

public final class ConsumeRequest implements Callable<Void> {
    private final BillingClient client;
    private final RequestParams params;
    private final PurchaseListener listener;
    private final int mode;

    public ConsumeRequest(BillingClient client, RequestParams params, PurchaseListener listener, int mode) {
        this.client = client;
        this.params = params;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    public Void call() {
        final String token = params.getPurchaseToken();
        final boolean consume = mode == 0;
        final BillingResult result = BillingClient.findPurchase(token, consume) != null ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        client.postToMain(new Runnable() {
            @Override
            public void run() {
                if (consume) {
                    listener.onConsumed(result, token);
                } else {
                    listener.onAcknowledged(result);
                }
            }
        });
        return null;
    }
}
