// Stand-in for the billing library's BillingResult (com.android.billingclient.api.BillingResult,
// whose fields BillingViewModel reads directly): a response code and its debug message.
package billingclient;

public final class BillingResult {
    public final int responseCode;
    public final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
