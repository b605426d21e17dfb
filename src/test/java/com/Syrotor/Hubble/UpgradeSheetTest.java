package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.activity.f_2;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingViewModel;
import app.billing.ui.SkuViewHolder;
import app.modbus2.AnalyticsLogger;

import billingclient.BillingClient;

import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Billing through the app's own client stays unpaid: the upgrade sheet lists the products the app
 * asks for, and a purchase flow ends without a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSheetTest {

    @Test
    public void upgradeSheetListsTheAppsProductsAndAPurchaseFlowBuysNothing() throws Exception {
        ModbusMonitor.monitorPoints.clear();
        ActivityController<ModbusMonitor> controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        ModbusMonitor monitor = controller.get();
        ((Toolbar) monitor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.checkPurchases, 0);
        ShadowLooper.idleMainLooper();
        UpgradeItemListDialogFragment sheet = (UpgradeItemListDialogFragment) monitor.getSupportFragmentManager().findFragmentByTag("UpgradeItemList");
        BillingClient client = BillingViewModel.billingClient;
        // the product details query runs on the client's worker: wait for it, then for its answer
        ExecutorService worker = (ExecutorService) executorField().get(client);
        worker.submit(() -> null).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        RecyclerView list = sheet.recyclerView;
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            SkuViewHolder row = (SkuViewHolder) list.findViewHolderForAdapterPosition(i);
            titles.add(row.nameView.getText().toString());
            assertEquals("Purchase", row.purchaseButton.getText().toString());
        }
        assertEquals(sheet.viewModel.productMap.keySet(), titles);
        assertTrue(titles.containsAll(Arrays.asList("com.example.galex.mqtt", "com.example.galex.gsheets", "com.example.galex.thingspeak")));

        ((SkuViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1)).purchaseButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Response: BILLING_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
        for (String sku : titles) {
            assertFalse(sheet.viewModel.isProductPurchased(sku));
        }
        for (int key : new int[]{R.string.featureMQTTGroup, R.string.featureGSheetsGroup, R.string.featureThinkSpeakGroup}) {
            assertFalse(AnalyticsLogger.isFeatureEnabled(monitor, monitor.getString(key), false));
        }

        // only a purchase the test adds reaches the view model, and it turns no feature flag on
        BillingClient.addPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"com.example.galex.mqtt\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token1\",\"acknowledged\":false}", ""));
        new f_2(sheet.viewModel, 16).run();
        ShadowLooper.idleMainLooper();
        worker.submit(() -> null).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(sheet.viewModel.isProductPurchased("com.example.galex.mqtt"));
        assertFalse(AnalyticsLogger.isFeatureEnabled(monitor, monitor.getString(R.string.featureMQTTGroup), false));

        BillingClient.clearPurchases();
        BillingViewModel.billingClient = null;
        worker.shutdownNow();
        controller.pause().stop().destroy();
    }

    private static Field executorField() throws NoSuchFieldException {
        Field executor = BillingClient.class.getDeclaredField("executor");
        executor.setAccessible(true);
        return executor;
    }
}
