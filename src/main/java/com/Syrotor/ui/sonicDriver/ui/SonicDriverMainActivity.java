package com.Syrotor.ui.sonicDriver.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.Syrotor.Hubble.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import app.billing.ui.BillingMessageHandler;
import app.flowmeter.DeviceCommThread;
import app.flowmeter.FlowMeterViewModel;

/**
 * The Sonic driver (ultrasonic flow meter): a bottom navigation over the connect, pipe settings,
 * measure, install list and notifications screens, which share this activity's
 * FlowMeterViewModel. While the activity is resumed a DeviceCommThread polls the meter; the page
 * shown sets the view model's index, which chooses the register blocks it reads.
 */
public class SonicDriverMainActivity extends AppCompatActivity {
    /** The running poller (null before the first start). */
    public static DeviceCommThread commThread;
    /** USB permission requests made on the poller's MSG_PERMISSION_REQUIRED (BillingMessageHandler). */
    public int probeRetryCount = 0;
    public final Handler commHandler = new Handler(new BillingMessageHandler(this, 2));
    public FlowMeterViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(FlowMeterViewModel.class);
        setContentView(R.layout.activity_sonic_driver_main);
        BottomNavigationView navView = findViewById(R.id.nav_view_sonic);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_sonic);
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(navView.getMenu()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // index is the page's place in the bottom menu: 0 connect (device info is read), 2 and up
        // from measure on (the chart blocks are read)
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            Menu menu = navView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == destination.getId()) {
                    viewModel.index = i;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (commThread == null || !commThread.isAlive() || commThread.state == 5) {
            commThread = new DeviceCommThread(commHandler, viewModel, this);
            commThread.start();
        }
    }

    /** Stops the poller: it leaves its loop at state 5; its TCP client and USB ports are closed. */
    @Override
    protected void onPause() {
        super.onPause();
        final DeviceCommThread thread = commThread;
        if (thread != null && thread.isAlive()) {
            thread.state = 5;
            thread.interrupt();
            new Thread(() -> {
                if (thread.channelManager != null) {
                    thread.channelManager.deactivate2();
                }
                if (DeviceCommThread.deviceManager != null) {
                    DeviceCommThread.deviceManager.closePorts();
                    DeviceCommThread.deviceManager = null;
                }
            }).start();
        }
    }

    /** Asks for USB permission for the first USB serial device that lacks it. */
    public void retryProbe() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (prober.probeDevice(device) != null && !usbManager.hasPermission(device)) {
                Intent intent = new Intent("com.android.example.USB_PERMISSION").setPackage(getPackageName());
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                return;
            }
        }
    }
}
