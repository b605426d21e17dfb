// Stand-in for the Google Play Billing client (com.android.billingclient BillingClientImpl, parts
// of which the first commit carries inlined in BillingViewModel). There is no Play Store here: the
// client connects at once and the user owns no purchases, so every check answers "unpaid". A
// product details query answers with exactly the ids asked for (the id as title, a placeholder
// price; see QueryPurchasesRequest), and a purchase flow ends without a purchase, answering
// "billing unavailable". Only a test's own call to addPurchase gives the user a purchase.
package billingclient;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public final class BillingClient {
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    /** What the user owns, for every client. Empty unless a test adds to it. */
    private static final ArrayList<Purchase> ownedPurchases = new ArrayList<>();

    public final BillingLogger logger = new BillingLogger();
    public boolean acknowledgeSupported;
    private final PurchaseListener purchaseListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private int state = DISCONNECTED;

    public BillingClient(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /** For tests only: the user now owns this purchase. */
    public static void addPurchase(Purchase purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    /** For tests only: the user owns nothing again. */
    public static void clearPurchases() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
    }

    static Purchase findPurchase(String purchaseToken, boolean remove) {
        synchronized (ownedPurchases) {
            Iterator<Purchase> it = ownedPurchases.iterator();
            while (it.hasNext()) {
                Purchase purchase = it.next();
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    if (remove) {
                        it.remove();
                    }
                    return purchase;
                }
            }
            return null;
        }
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    /** Connects at once; the listener hears of it on the main thread. */
    public void startConnection(final SetupListener listener) {
        if (isReady()) {
            listener.onSetupFinished(BillingResponse.OK);
            return;
        }
        state = CONNECTED;
        acknowledgeSupported = true;
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(BillingResponse.OK);
            }
        });
    }

    /** Answers with the purchases the user owns (none unless a test added some). */
    public void queryPurchasesAsync(String skuType, final QueryListener listener) {
        if (!isReady()) {
            listener.onPurchasesQueried(BillingResponse.SERVICE_DISCONNECTED, new ArrayList<Purchase>());
        } else if (TextUtils.isEmpty(skuType)) {
            listener.onPurchasesQueried(BillingResponse.EMPTY_SKU_TYPE, new ArrayList<Purchase>());
        } else {
            final ArrayList<Purchase> purchases;
            synchronized (ownedPurchases) {
                purchases = new ArrayList<>(ownedPurchases);
            }
            postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesQueried(BillingResponse.OK, purchases);
                }
            });
        }
    }

    /**
     * No purchase can be made here: the flow answers "billing unavailable", both as its result and
     * to the purchase listener, as the real client does for a flow it cannot start.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = isReady() ? BillingResponse.BILLING_UNAVAILABLE : BillingResponse.SERVICE_DISCONNECTED;
        purchaseListener.onPurchasesUpdated(result, null);
        return result;
    }

    /**
     * Runs the request on a worker thread. If it has not finished by 95% of timeoutMs, it is
     * cancelled and onTimeout runs on handler. Returns null when the request cannot be started.
     */
    public <T> Future<T> executeAsync(Callable<T> request, long timeoutMs, final Runnable onTimeout, Handler handler) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "BillingClient");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        try {
            final Future<T> future = executor.submit(request);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone() && !future.isCancelled()) {
                        future.cancel(true);
                        if (onTimeout != null) {
                            onTimeout.run();
                        }
                    }
                }
            }, (long) (timeoutMs * 0.95d));
            return future;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The handler of the calling thread's looper, or of the main looper. */
    public Handler getHandler() {
        Looper looper = Looper.myLooper();
        return looper == null ? mainHandler : new Handler(looper);
    }

    /** What a request that could not be started answers. */
    public BillingResult getFailureResult() {
        return (state == DISCONNECTED || state == CLOSED) ? BillingResponse.SERVICE_DISCONNECTED : BillingResponse.INTERNAL_ERROR;
    }

    void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
