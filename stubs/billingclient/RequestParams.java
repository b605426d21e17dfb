// Stand-in for the billing library's AcknowledgePurchaseParams (kind 1) and ConsumeParams (kind 3),
// which the first commit builds as one class told apart by kind: the purchase token to act on.
package billingclient;

public final class RequestParams {
    public final int kind;
    public String purchaseToken;

    public RequestParams(int kind) {
        this.kind = kind;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
