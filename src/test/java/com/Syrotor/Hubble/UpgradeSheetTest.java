/*
 * Checks in-app upgrades with the billing client from the billingclient package, which answers
 * without any billing service. The upgrade sheet opened from checkPurchases lists the products the
 * view model asked for, a Purchase button ends with BILLING_UNAVAILABLE, and no feature flag turns
 * on. A purchase exists only when a test adds one through BillingClient.addPurchase; opening the
 * sheet then reads it and sets the matching flag. The client does its work on a private executor,
 * reached by reflection, so tests wait on that worker before pumping the main looper. Teardown
 * shuts the worker down and clears the static client and purchases, so each test starts unpaid.
 */
package com.Syrotor.Hubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingViewModel;
import app.billing.ui.SkuViewHolder;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;
import app.sheets.SheetsWriter;
import app.terminal.TcpDeviceStandIn;

import billingclient.BillingClient;

import com.Syrotor.ui.billing.UpgradeItemListDialogFragment;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import replacement.SheetsServer;

/**
 * Billing through the app's own client stays unpaid: the upgrade sheet lists the products the app
 * asks for, and a purchase flow ends without a purchase. Only a purchase the test adds turns its
 * feature on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeSheetTest {
    private Thread.UncaughtExceptionHandler before;
    private ActivityController<ModbusMonitor> controller;
    private ModbusMonitor monitor;

    @Before
    public void openMonitor() {
        // SheetsWriter installs its own process-wide handler
        before = Thread.getDefaultUncaughtExceptionHandler();
        ModbusMonitor.monitorPoints.clear();
        controller = Robolectric.buildActivity(ModbusMonitor.class).setup();
        // Set up over an empty point list, since the Sheets test reads the first point it adds at
        // index 0.
        monitor = controller.get();
    }

    @After
    public void closeMonitor() throws Exception {
        // Purchases added through addPurchase are static; clearing them keeps later tests unpaid.
        BillingClient.clearPurchases();
        // The worker is stopped so that no billing task outlives this test.
        if (BillingViewModel.billingClient != null && executorField().get(BillingViewModel.billingClient) != null) {
            ((ExecutorService) executorField().get(BillingViewModel.billingClient)).shutdownNow();
        }
        // The client is static; nulling it keeps the next test from reusing this one.
        BillingViewModel.billingClient = null;
        controller.pause().stop().destroy();
        ModbusMonitor.monitorPoints.clear();
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private UpgradeItemListDialogFragment openSheet() {
        ((Toolbar) monitor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.checkPurchases, 0);
        ShadowLooper.idleMainLooper();
        return (UpgradeItemListDialogFragment) monitor.getSupportFragmentManager().findFragmentByTag("UpgradeItemList");
    }

    private boolean flag(int key) {
        // Reads a feature flag the way the app does, with false when it is unset.
        return AnalyticsLogger.isFeatureEnabled(monitor, monitor.getString(key), false);
    }

    @Test
    public void upgradeSheetListsTheAppsProductsAndAPurchaseFlowBuysNothing() throws Exception {
        UpgradeItemListDialogFragment sheet = openSheet();
        BillingClient client = BillingViewModel.billingClient;
        // the product details query runs on the client's worker: wait for it, then for its answer
        ExecutorService worker = (ExecutorService) executorField().get(client);
        // The empty task is queued after the query; waiting up to 5 s for it lets the worker get
        // through the query first.
        worker.submit(() -> null).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // Three more seconds of looper time for any answers posted with a delay.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        RecyclerView list = sheet.recyclerView;
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are bound only once they are on screen, so each position is scrolled to before
            // its view holder is read.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            SkuViewHolder row = (SkuViewHolder) list.findViewHolderForAdapterPosition(i);
            titles.add(row.nameView.getText().toString());
            assertEquals("Purchase", row.purchaseButton.getText().toString());
        }
        // The shown titles must equal the product map's keys exactly, none missing and none extra.
        assertEquals(sheet.viewModel.productMap.keySet(), titles);
        assertTrue(titles.containsAll(Arrays.asList("com.example.galex.mqtt", "com.example.galex.gsheets", "com.example.galex.thingspeak")));

        ((SkuViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1)).purchaseButton.performClick();
        ShadowLooper.idleMainLooper();
        // The client reports no billing, and the sheet shows that answer as a toast.
        assertEquals("Response: BILLING_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
        for (String sku : titles) {
            assertFalse(sheet.viewModel.isProductPurchased(sku));
        }
        for (int key : new int[]{R.string.featureMQTTGroup, R.string.featureGSheetsGroup, R.string.featureThinkSpeakGroup}) {
            assertFalse(flag(key));
        }
    }

    @Test
    public void aSheetsPurchaseTurnsOnlyItsFlagOnAndTheNextConnectLogsToTheSheet() throws Exception {
        // only the test's own call gives the user a purchase; opening the sheet learns of it
        BillingClient.addPurchase(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":\"com.example.galex.gsheets\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token2\",\"acknowledged\":true}", ""));
        // Opening the sheet queries purchases and sets the flag for each one it finds.
        openSheet();
        assertTrue(flag(R.string.featureGSheetsGroup));
        assertFalse(flag(R.string.featureMQTTGroup));
        assertFalse(flag(R.string.featureThinkSpeakGroup));

        // with "Use Google Sheets" on, the next Connect makes a sheet and appends a row per pass:
        // time, ms, device, values; the CSV file still takes a line a minute
        SheetsServer sheets = new SheetsServer(0);
        TcpDeviceStandIn device = SheetsThingSpeakTest.device();
        // With the URL, a saved account name and Use Google Sheets set, Connect writes to a sheet
        // without logging in through the dialog.
        AnalyticsLogger.getPreferences(monitor).edit().putString(monitor.getString(R.string.pref_SheetsRootUrl), sheets.rootUrl())
                .putString(monitor.getString(R.string.pref_GoogleAccountName), "tester@example.com")
                .putString(monitor.getString(R.string.Pref_CSVFileLogPeriod), "1")
                .putBoolean(monitor.getString(R.string.Pref_UseGoogleSheets), true).commit();
        RegisterDevice point = SheetsThingSpeakTest.pollPoint(monitor, device);
        // A row matches when its cells from index 3 on, joined with commas, equal a comma followed
        // by the point's value text; two matching rows show one row is appended per pass.
        String values = "," + point.name;
        assertTrue(SheetsThingSpeakTest.until(() -> !sheets.spreadsheetIds().isEmpty() && sheets.rows(sheets.spreadsheetIds().get(0)).stream()
                .filter(row -> String.join(",", (List) row.subList(3, row.size())).equals(values)).count() >= 2));
        // By then the CSV log holds just one line, although the sheet already holds two or more
        // rows.
        assertEquals(1, Files.readAllLines(new File(AnalyticsLogger.getStorageDir(monitor, 3), ModbusMonitor.logFileName).toPath()).size());
        // Taken before stopping, because the writer runs on its own thread, which must end within
        // 5 s once polling stops.
        SheetsWriter writer = monitor.commThread.csvWriter;
        SheetsThingSpeakTest.stopPolling(monitor);
        writer.join(5000);
        assertFalse(writer.isAlive());

        // a sheet id the server does not have: each row is refused, and the user is told
        AnalyticsLogger.getPreferences(monitor).edit().putString(monitor.getString(R.string.pref_GoogleSpreadheetID), "gone").commit();
        // Connect again with the other settings unchanged; the refusals surface as an error
        // dialog.
        monitor.onOptionsItemSelected(new RoboMenuItem(R.id.itemConnect));
        assertTrue(SheetsThingSpeakTest.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(monitor.getString(R.string.GoogleSheetError))));
        writer = monitor.commThread.csvWriter;
        SheetsThingSpeakTest.stopPolling(monitor);
        writer.join(5000);
        assertFalse(writer.isAlive());
        device.close();
        sheets.stop();
    }

    @Test
    public void aThingSpeakConsumablePurchaseIsConsumedAndTurnsOnlyItsFlagOn() throws Exception {
        // Carries no acknowledged field; this product's purchase is consumed rather than
        // acknowledged.
        BillingClient.addPurchase(new Purchase("{\"orderId\":\"GPA.3\",\"productId\":\"thingspeak080321\","
                + "\"purchaseState\":0,\"purchaseToken\":\"token3\"}", ""));
        // Reset first, so the value checked below can only have come from the consume.
        BillingViewModel.connectionState = 0;
        openSheet();
        // the consume runs on the client's worker and answers on the main looper
        ((ExecutorService) executorField().get(BillingViewModel.billingClient)).submit(() -> null).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertEquals(9, BillingViewModel.connectionState);
        assertTrue(flag(R.string.featureThinkSpeakGroup));
        assertFalse(flag(R.string.featureGSheetsGroup));
        assertFalse(flag(R.string.featureMQTTGroup));
    }

    /**
     * BillingClient keeps its worker in a private field named executor, and setAccessible lets the
     * tests read it.
     */
    private static Field executorField() throws NoSuchFieldException {
        Field executor = BillingClient.class.getDeclaredField("executor");
        executor.setAccessible(true);
        return executor;
    }
}
