// Stand-in for the billing library's internal logger of failed billing calls, which reports them
// to Play; with no Play Store here, they go to the log.
package billingclient;

import android.util.Log;

public final class BillingLogger {

    public void log(Object entry) {
        Log.w("BillingClient", String.valueOf(entry));
    }

    /** The log entry of a failed call: why (reason), which call (type) and its result. */
    public static String buildErrorResult(int reason, int type, BillingResult result) {
        return "reason " + reason + ", call " + type + ": " + result;
    }
}
