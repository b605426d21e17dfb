/*
 * Relays the billing client's setup, disconnect and product-details callbacks back to one
 * BillingViewModel. Each outcome is written into the view model's static connectionState, and
 * product details go into its purchaseList LiveData. A successful setup moves the state to 4, and
 * then to 6 if the client reports ready, before running an f_2 built from the view model. A failed
 * setup or a disconnect sets state 5.
 */
package app.billing;

import androidx.activity.f_2;

import app.message.MessageType;
import app.modbus2.AnalyticsLogger;

import billingclient.BillingResult;
import billingclient.SetupListener;

import java.util.ArrayList;

public final class BillingSetupListener implements SetupListener {
    public final BillingViewModel viewModel;

    public BillingSetupListener(BillingViewModel billingViewModel) {
        this.viewModel = billingViewModel;
    }

    @Override
    public final void onSetupFinished(BillingResult billingResult) {
        int state;
        // Only response code 0 counts as success; every other code falls through to state 5.
        if (billingResult.responseCode == 0) {
            BillingViewModel.connectionState = 4;
            BillingViewModel billingViewModel = this.viewModel;
            if (billingViewModel.logEnabled) {
                AnalyticsLogger.postMessage("You are Connected", MessageType.MSG_ADD_TO_BOARD, billingViewModel.handler);
            }
            if (BillingViewModel.connectionState == 4) {
                // If the client is not yet ready, the method returns and leaves the state at 4,
                // with no f_2 run.
                if (BillingViewModel.billingClient.isReady()) {
                    BillingViewModel.connectionState = 6;
                    new f_2(billingViewModel, 16).run();
                }
                return;
            }
            state = 10;
        } else {
            state = 5;
        }
        BillingViewModel.connectionState = state;
    }

    @Override
    public final void onDisconnected() {
        if (this.viewModel.logEnabled) {
            AnalyticsLogger.postMessage("You are Disconnected", MessageType.MSG_ADD_TO_BOARD, this.viewModel.handler);
        }
        // The disconnect is recorded on the shared static, so every BillingViewModel sees state 5.
        BillingViewModel.connectionState = 5;
    }

    /**
     * Only code 0 posts the list, so error results (queryPurchases sends them with a null list)
     * leave purchaseList untouched. postValue lets this run off the main thread.
     */
    public final void onSkuDetailsResult(BillingResult billingResult, ArrayList arrayList) {
        int responseCode = billingResult.responseCode;
        if (responseCode == 0) {
            try {
                this.viewModel.purchaseList.postValue(arrayList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
