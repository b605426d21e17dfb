/*
 * Holds the app's one static billing client and keeps, per product SKU, the latest purchase token
 * and state in productMap. The constructor seeds productMap and starts the connection with a
 * BillingSetupListener, which reports back through connectionState and purchaseList. Purchase
 * updates and query results both pass through processPurchases to handlePurchase. That method
 * records each product's state via updateProductState and then sends an acknowledge or consume
 * request, whose result returns in onAcknowledged or onConsumed. Log messages reach handler only
 * while logEnabled is set.
 */
package app.billing;

import billingclient.BillingClient;
import billingclient.BillingLogger;
import billingclient.BillingResponse;
import billingclient.BillingResult;
import billingclient.ConsumeRequest;
import billingclient.PurchaseListener;
import billingclient.QueryListener;
import billingclient.QueryPurchasesRequest;
import billingclient.RequestParams;
import billingclient.SetupListener;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.widget.j_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.Syrotor.Hubble.R;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;

import callbacks.TimeoutCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingViewModel extends ViewModel implements PurchaseListener, QueryListener, SetupListener {
    /**
     * Numeric stage shared with BillingSetupListener: 4 after a successful setup, 6 once the
     * client is ready, 5 on failure or disconnect, 7 after a successful purchase query and 9 after
     * a successful consume.
     */
    public static int connectionState;
    /**
     * Static, so each new view model replaces the client that every instance and listener uses.
     */
    public static BillingClient billingClient;
    /**
     * Not final because countPurchases rebuilds it if null.
     * BillingSetupListener.onSkuDetailsResult posts product details here.
     */
    public MutableLiveData purchaseList = new MutableLiveData();
    public final MutableLiveData statusLiveData = new MutableLiveData();
    /**
     * Holds the purchase that waits on acknowledgement, so onAcknowledged can read it back when
     * the result arrives.
     */
    public final MutableLiveData acknowledgeLiveData = new MutableLiveData();
    public final MutableLiveData selectedSku = new MutableLiveData();
    /**
     * Maps each SKU string to its ProductState; it is filled once in the constructor, and later
     * lookups only read or update existing entries.
     */
    public final HashMap productMap = new HashMap();
    public boolean logEnabled = false;
    // the upgrade sheet's handler, which shows these log messages while the sheet is attached
    public Handler handler;
    // the application context the upgrade sheet gives, where a purchase turns its feature flag on
    public Context context;

    public BillingViewModel() {
        try {
            // Puts an empty list into purchaseList before any listener can post into it.
            countPurchases();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The products handlePurchase knows, none owned until a purchase says so, each with an empty
        // token for onConsumed to compare; their details are asked for once the client is connected.
        for (String sku : new String[]{"com.example.galex.thingspeak", "thingspeak080321", "com.example.galex.gsheets", "com.example.galex.mqtt", "com.example.balex.thingspeak080321"}) {
            productMap.put(sku, new ProductState() {
                {
                    purchaseToken = "";
                }
            });
        }
        // Billing begins with this view model, which the upgrade sheet asks for.
        billingClient = new BillingClient(this);
        billingClient.startConnection(new BillingSetupListener(this));
    }

    /**
     * When the view model itself receives a setup result, it ignores the result and starts a new
     * connection through a BillingSetupListener.
     */
    @Override
    public final void onSetupFinished(BillingResult billingResult) {
        billingClient.startConnection(new BillingSetupListener(this));
    }

    @Override
    public final void onDisconnected() {
        try {
            if (this.logEnabled) {
                AnalyticsLogger.postMessage("You are Disconnected", MessageType.MSG_ADD_TO_BOARD, handler);
            }
            connectionState = 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces a null LiveData or a null value with an empty list before counting, so the result
     * is never negative. Any exception yields 0. setValue requires the main thread.
     */
    public final int countPurchases() {
        try {
            if (this.purchaseList == null) {
                this.purchaseList = new MutableLiveData();
            }
            if (this.purchaseList.getValue() == null) {
                this.purchaseList.setValue(new ArrayList());
            }
            return ((List) this.purchaseList.getValue()).size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Scans productMap for the details' SKU. It returns -1 for null details, an unknown SKU, a
     * null entry or any exception. For example, a known SKU that was never bought returns the
     * default 0.
     */
    public final int getProductState(SkuDetails skuDetails) {
        if (skuDetails != null) {
            try {
                String optString = skuDetails.getSku();
                for (Map.Entry entry : (Set<Map.Entry>) this.productMap.entrySet()) {
                    if (((String) entry.getKey()).equals(optString)) {
                        ProductState productState = (ProductState) entry.getValue();
                        if (productState != null) {
                            return productState.purchaseState;
                        }
                    }
                }
                return -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public final void handlePurchase(Purchase purchase) {
        BillingClient billingClient2 = billingClient;
        MessageType messageType = MessageType.MSG_ADD_TO_BOARD;
        // Without a client no request can be sent, so the purchase is not even recorded in
        // productMap.
        if (billingClient2 == null) {
            if (this.logEnabled) {
                AnalyticsLogger.postMessage("Error 34322Y", messageType, handler);
            }
            return;
        }
        // Records the token and state before any request goes out, so onConsumed and the feature
        // flags see this purchase.
        updateProductState(purchase);
        Iterator it = purchase.getSkus().iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            // A null SKU throws NullPointerException here, which processPurchases catches, and
            // that stops the rest of its list.
            str.getClass();
            int productIndex;
            // Maps the five known SKUs to indexes; any other SKU gets -1 and falls to the default
            // branch, which does nothing.
            switch (str) {
                case "com.example.galex.thingspeak":
                    productIndex = 0;
                    break;
                case "thingspeak080321":
                    productIndex = 1;
                    break;
                case "com.example.galex.gsheets":
                    productIndex = 2;
                    break;
                case "com.example.galex.mqtt":
                    productIndex = 3;
                    break;
                case "com.example.balex.thingspeak080321":
                    productIndex = 4;
                    break;
                default:
                    productIndex = -1;
                    break;
            }
            switch (productIndex) {
                // These products are acknowledged
                case 0:
                case 2:
                case 3:
                    // Only state 1, which Play Billing uses for a completed purchase, goes on;
                    // pending or other states are just logged.
                    if (purchase.getPurchaseState() != 1) {
                        if (this.logEnabled) {
                            AnalyticsLogger.postMessage("Purchase Status - " + purchase.getPurchaseState(), messageType, handler);
                        }
                        break;
                    }
                    // An already acknowledged purchase needs nothing more.
                    if (purchase.isAcknowledged()) {
                        break;
                    }
                    this.acknowledgeLiveData.setValue(purchase);
                    final String token = purchase.getPurchaseToken();
                    // A null token throws out of the loop; an empty token passes this check and is
                    // rejected below with INVALID_PURCHASE_TOKEN.
                    if (token == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    final RequestParams requestParams = new RequestParams(1);
                    requestParams.purchaseToken = token;
                    BillingClient billingClient3 = billingClient;
                    final BillingViewModel billingViewModel = this;
                    // Every path ends in a result for onAcknowledged. A client that is not ready
                    // gives SERVICE_DISCONNECTED, an empty token gives INVALID_PURCHASE_TOKEN, and
                    // missing acknowledge support gives FEATURE_NOT_SUPPORTED. If executeAsync
                    // returns null, the request was not scheduled and getFailureResult supplies
                    // the result. Otherwise the ConsumeRequest delivers the result later.
                    if (billingClient3.isReady()) {
                        if (TextUtils.isEmpty(requestParams.getPurchaseToken())) {
                            Log.w("BillingClient", "Please provide a valid purchase token.");
                            billingClient3.logger.log(BillingLogger.buildErrorResult(26, 3, BillingResponse.INVALID_PURCHASE_TOKEN));
                            billingViewModel.onAcknowledged(BillingResponse.INVALID_PURCHASE_TOKEN);
                        } else if (!billingClient3.acknowledgeSupported) {
                            billingClient3.logger.log(BillingLogger.buildErrorResult(27, 3, BillingResponse.FEATURE_NOT_SUPPORTED));
                            billingViewModel.onAcknowledged(BillingResponse.FEATURE_NOT_SUPPORTED);
                        } else if (billingClient3.executeAsync(new ConsumeRequest(billingClient3, requestParams, billingViewModel, 1), 30000L, new j_2(billingClient3, billingViewModel, 16), billingClient3.getHandler()) == null) {
                            BillingResult result = billingClient3.getFailureResult();
                            billingClient3.logger.log(BillingLogger.buildErrorResult(25, 3, result));
                            billingViewModel.onAcknowledged(result);
                        }
                    } else {
                        billingClient3.logger.log(BillingLogger.buildErrorResult(2, 3, BillingResponse.SERVICE_DISCONNECTED));
                        billingViewModel.onAcknowledged(BillingResponse.SERVICE_DISCONNECTED);
                    }
                    break;
                // These products are consumed
                case 1:
                case 4:
                    // Consumable products have no isAcknowledged check, so each purchase in state
                    // 1 is sent to consume every time it is handled.
                    if (purchase.getPurchaseState() != 1) {
                        if (this.logEnabled) {
                            AnalyticsLogger.postMessage("Purchase Status - " + purchase.getPurchaseState(), messageType, handler);
                        }
                        break;
                    }
                    final String consumeToken = purchase.getPurchaseToken();
                    if (consumeToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    final RequestParams requestParams2 = new RequestParams(3);
                    requestParams2.purchaseToken = consumeToken;
                    BillingClient billingClient4 = billingClient;
                    final BillingViewModel billingViewModel2 = this;
                    // As with acknowledgement, the not-ready and not-scheduled paths call
                    // onConsumed at once, with the failure result and the purchase token.
                    if (!billingClient4.isReady()) {
                        billingClient4.logger.log(BillingLogger.buildErrorResult(2, 4, BillingResponse.SERVICE_DISCONNECTED));
                        billingViewModel2.onConsumed(BillingResponse.SERVICE_DISCONNECTED, requestParams2.getPurchaseToken());
                    } else if (billingClient4.executeAsync(new ConsumeRequest(billingClient4, requestParams2, billingViewModel2, 0), 30000L, new TimeoutCallback(billingClient4, billingViewModel2, requestParams2, 8), billingClient4.getHandler()) == null) {
                        BillingResult result = billingClient4.getFailureResult();
                        billingClient4.logger.log(BillingLogger.buildErrorResult(25, 4, result));
                        billingViewModel2.onConsumed(result, requestParams2.getPurchaseToken());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts its result message regardless of logEnabled; only the "Purchase ACK" line depends on
     * it. On code 0 it reapplies the stored purchase, which refreshes the feature flag. Any other
     * code posts "Error " followed by the code's description.
     */
    public final void onAcknowledged(BillingResult billingResult) {
        if (this.logEnabled) {
            AnalyticsLogger.postMessage("Purchase ACK", MessageType.MSG_ADD_TO_BOARD, handler);
        }
        int responseCode = billingResult.responseCode;
        MessageType messageType = MessageType.MSG_BILLING_PURCHE_UPDATED;
        String message;
        if (responseCode == 0) {
            LiveData liveData = this.acknowledgeLiveData;
            if (liveData != null) {
                updateProductState((Purchase) liveData.getValue());
            }
            message = "ACK OK ";
        } else {
            message = android.support.v4.media.b_2.concatTwoStrings("Error ", AnalyticsLogger.describeCode(responseCode));
        }
        AnalyticsLogger.postMessage(message, messageType, handler);
    }

    /**
     * The token loop leaves productMap as it is. Code 0 sets connectionState to 9; any other code
     * posts the code description together with the result's debug message.
     */
    public final void onConsumed(BillingResult billingResult, String str) {
        int responseCode = billingResult.responseCode;
        if (str != null && !str.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) this.productMap.entrySet()) {
                if (((ProductState) entry.getValue()).purchaseToken.equals(str)) {
                    ((ProductState) entry.getValue()).getClass();
                }
            }
        }
        if (responseCode == 0) {
            connectionState = 9;
        } else {
            AnalyticsLogger.postMessage(android.support.v4.media.b_2.newBuilderThreeStrings("Error ", AnalyticsLogger.describeCode(responseCode), ", ").append(billingResult.debugMessage).toString(), MessageType.MSG_BILLING_PURCHE_UPDATED, handler);
        }
    }

    /**
     * Handles purchases in list order. One exception, such as a missing purchase token, stops the
     * remaining purchases, and the exception is printed rather than thrown. A null list lands in
     * the same catch.
     */
    public final void processPurchases(List list) {
        try {
            String str = "";
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Purchase purchase = (Purchase) it.next();
                handlePurchase(purchase);
                StringBuilder builder = new StringBuilder().append(str).append(" ");
                String optString = purchase.getOrderId();
                // An empty order ID is appended as the text null; IDs are separated by spaces.
                if (TextUtils.isEmpty(optString)) {
                    optString = null;
                }
                builder.append(optString);
                str = builder.toString();
            }
            str.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only SKUs already in productMap are updated; the token and state are overwritten with the
     * latest purchase's values.
     */
    public final void updateProductState(Purchase purchase) {
        Iterator it = purchase.getSkus().iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            for (Map.Entry entry : (Set<Map.Entry>) this.productMap.entrySet()) {
                if (((String) entry.getKey()).equals(str)) {
                    ProductState productState = (ProductState) entry.getValue();
                    purchase.isAcknowledged();
                    productState.getClass();
                    ((ProductState) entry.getValue()).purchaseToken = purchase.getPurchaseToken();
                    ((ProductState) entry.getValue()).purchaseState = purchase.getPurchaseState();
                    // A purchase in state 1 turns on its product group's flag, which ModbusMonitor
                    // reads when comm starts.
                    if (purchase.getPurchaseState() == 1 && context != null) {
                        // gsheets maps to the GSheets group and mqtt to the MQTT group. Every
                        // other known SKU, meaning the three ThingSpeak ones, maps to the
                        // ThingSpeak group.
                        int group = str.equals("com.example.galex.gsheets") ? R.string.featureGSheetsGroup
                                : str.equals("com.example.galex.mqtt") ? R.string.featureMQTTGroup : R.string.featureThinkSpeakGroup;
                        // The flag is only ever set to true here, never cleared.
                        AnalyticsLogger.getPreferences(context).edit().putBoolean(context.getString(group), true).apply();
                    }
                }
            }
        }
    }

    public final void onPurchasesUpdated(BillingResult billingResult, List list) {
        // Any non-zero code drops the list; it is logged only when logEnabled is set.
        if (billingResult.responseCode != 0) {
            if (this.logEnabled) {
                AnalyticsLogger.postMessage("Response: " + AnalyticsLogger.describeCode(billingResult.responseCode), MessageType.MSG_ADD_TO_BOARD, handler);
                return;
            }
            return;
        }
        if (list != null) {
            processPurchases(list);
        }
    }

    /**
     * On success it records stage 7, handles the owned purchases, and then asks for the details of
     * every known product.
     */
    public final void onPurchasesQueried(BillingResult billingResult, List list) {
        try {
            if (billingResult.responseCode != 0) {
                if (this.logEnabled) {
                    AnalyticsLogger.postMessage("Response: " + billingResult.responseCode, MessageType.MSG_ADD_TO_BOARD, handler);
                    return;
                }
                return;
            }
            connectionState = 7;
            processPurchases(list);
            queryPurchases();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a SKU in productMap whose latest state is 1; an unknown SKU gives a null entry
     * and so false.
     */
    public final boolean isProductPurchased(String str) {
        try {
            ProductState productState = (ProductState) this.productMap.get(str);
            if (productState != null) {
                if (productState.purchaseState == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If the client is not ready, nothing is sent and no callback follows. Otherwise it requests
     * "inapp" details for all productMap keys. The answer goes to a fresh BillingSetupListener,
     * which posts it into purchaseList.
     */
    public final void queryPurchases() {
        if (billingClient.isReady()) {
            ArrayList arrayList = new ArrayList();
            Iterator it = this.productMap.entrySet().iterator();
            while (it.hasNext()) {
                arrayList.add((String) ((Map.Entry) it.next()).getKey());
            }
            ArrayList arrayList2 = new ArrayList(arrayList);
            BillingClient billingClient2 = billingClient;
            BillingSetupListener listener = new BillingSetupListener(this);
            if (!billingClient2.isReady()) {
                billingClient2.logger.log(BillingLogger.buildErrorResult(2, 8, BillingResponse.SERVICE_DISCONNECTED));
                listener.onSkuDetailsResult(BillingResponse.SERVICE_DISCONNECTED, null);
            } else if (TextUtils.isEmpty("inapp")) {
                Log.w("BillingClient", "Please fix the input params. SKU type can't be empty.");
                billingClient2.logger.log(BillingLogger.buildErrorResult(49, 8, BillingResponse.EMPTY_SKU_TYPE));
                listener.onSkuDetailsResult(BillingResponse.EMPTY_SKU_TYPE, null);
            } else if (billingClient2.executeAsync(new QueryPurchasesRequest(billingClient2, "inapp", arrayList2, listener), 30000L, new j_2(billingClient2, listener, 17), billingClient2.getHandler()) == null) {
                BillingResult result = billingClient2.getFailureResult();
                billingClient2.logger.log(BillingLogger.buildErrorResult(25, 8, result));
                listener.onSkuDetailsResult(result, null);
            }
        }
    }
}
