package callbacks;

import app.billing.BillingViewModel;
import billingclient.BillingClient;
import billingclient.BillingResponse;
import billingclient.RequestParams;

/**
 * Kind 8: runs when a consume request has not been answered in time, and tells the view model
 * it timed out.
 */
public final class TimeoutCallback implements Runnable {
    public final int kind;
    public final BillingClient client;
    public final BillingViewModel viewModel;
    public final RequestParams params;

    public TimeoutCallback(BillingClient client, BillingViewModel viewModel, RequestParams params, int kind) {
        this.kind = kind;
        this.client = client;
        this.viewModel = viewModel;
        this.params = params;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                viewModel.onConsumed(BillingResponse.SERVICE_TIMEOUT, params.getPurchaseToken());
                return;
            default:
                return;
        }
    }
}
