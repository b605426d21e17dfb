// Stand-in for the billing library's internal logger of failed billing calls, which reports them
// to Play; with no Play Store here, they go to the log.
package billingclient;

import android.util.Log;

public final class BillingLogger {

    public void log(Object entry) {
        Log.w("BillingClient", String.valueOf(entry));
    }
}
