package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import androidx.activity.f_2;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingSetupListener;
import app.billing.BillingViewModel;
import app.modbus2.AnalyticsLogger;

import billingclient.BillingClient;

import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/** Billing stays unpaid: the upgrade sheet owns nothing and the paid features stay off. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSheetTest {

    @Test
    public void upgradeSheetShowsNothingOwnedAndOnlyATestPurchaseIsSeen() throws Exception {
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.checkPurchases));
        ShadowLooper.idleMainLooper();
        UpgradeItemListDialogFragment sheet = (UpgradeItemListDialogFragment) monitor.getSupportFragmentManager().findFragmentByTag("UpgradeItemList");
        RecyclerView list = sheet.recyclerView;
        assertEquals(0, list.getAdapter().getItemCount());
        for (int key : new int[]{R.string.featureMQTTGroup, R.string.featureGSheetsGroup, R.string.featureThinkSpeakGroup}) {
            assertFalse(AnalyticsLogger.isFeatureEnabled(monitor, monitor.getString(key), false));
        }
        assertFalse(sheet.viewModel.isProductPurchased("com.example.galex.mqtt"));

        // The app never creates a billing client; connected as its listener wants it, the view
        // model is told of no purchase until the test adds one.
        BillingViewModel viewModel = sheet.viewModel;
        BillingClient client = new BillingClient(viewModel);
        BillingViewModel.billingClient = client;
        client.startConnection(new BillingSetupListener(viewModel));
        ShadowLooper.idleMainLooper();
        assertEquals(7, BillingViewModel.connectionState);
        assertNull(viewModel.acknowledgeLiveData.getValue());
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"com.example.galex.mqtt\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token1\",\"acknowledged\":false}", "");
        BillingClient.addPurchase(purchase);
        new f_2(viewModel, 16).run();
        ShadowLooper.idleMainLooper();
        assertEquals(purchase, viewModel.acknowledgeLiveData.getValue());
        assertEquals(0, list.getAdapter().getItemCount());

        BillingClient.clearPurchases();
        BillingViewModel.billingClient = null;
        Field executor = BillingClient.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(client)).shutdownNow();
        controller.pause().stop().destroy();
    }
}
