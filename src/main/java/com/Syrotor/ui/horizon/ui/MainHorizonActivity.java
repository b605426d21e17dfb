/*
 * Hosts the horizon screens: a bottom navigation bar bound to a NavController with four top-level
 * destinations, a CommController, and USB serial discovery that asks permission for the first
 * supported device lacking it. On pause a running DevicePollThread in worker is interrupted and
 * handed to a task on a new thread. After each resume a task is posted to delayHandler to run 3000
 * ms later. An exception at any step of onCreate is printed and skips the steps after it.
 */
package com.Syrotor.ui.horizon.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.activity.f_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.WorkerExceptionHandler;

import com.Syrotor.Hubble.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import androidx.appcompat.app.l0_2;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.billing.ui.BillingMessageHandler;

import listeners.LoggingDestinationListener;

import java.util.HashSet;

import comm.CommController;

import app.horizon.DevicePollThread;

public class MainHorizonActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;
    public final WorkerExceptionHandler pollExceptionHandler = new WorkerExceptionHandler(this, 6);
    public AppBarConfiguration appBarConfiguration;
    public int retryCount = 0;
    public final Handler usbHandler = new Handler(new BillingMessageHandler(this, 1));
    public CommController commController;
    /**
     * null means no poll thread, and onPause acts only when it is non-null and still alive.
     */
    public DevicePollThread worker = null;
    /**
     * The activity is constructed on the main thread, so this handler is bound to the main looper
     * and its tasks run there.
     */
    public final Handler delayHandler = new Handler();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_main_horizon);
            BottomNavigationView navView = (BottomNavigationView) findViewById(R.id.nav_view_horizon);
            // Passing each menu ID as a set of Ids because each
            // menu should be considered as top level destinations.
            int[] menu = {
                    R.id.frag_home_horizon,
                    R.id.frag_dashboard,
                    R.id.frag_notifications,
                    R.id.FirstFragment
            };
            HashSet<Integer> set = new HashSet<Integer>();
            for (int x : menu) set.add(x);
            // Destinations in this set show no Up arrow in the action bar.
            appBarConfiguration = new AppBarConfiguration.Builder(set).build();
            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment_horizon);
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
            // A selected item navigates to its destination, and the shown destination checks its
            // item.
            NavigationUI.setupWithNavController(navView, navController);

            navController.addOnDestinationChangedListener(new LoggingDestinationListener());
            commController = new CommController();
            {
                // request USB permission for the first serial device that lacks it
                probeDevices();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public final void onPause() {
        super.onPause();
        try {
            if (this.worker != null && this.worker.isAlive()) {
                DevicePollThread currentWorker = this.worker;
                try {
                    if (!currentWorker.isInterrupted()) {
                        if (!currentWorker.isInterrupted()) {
                            // Interrupting only sets the thread's interrupt flag or wakes it from
                            // a blocking wait; the worker's own code decides when it stops.
                            currentWorker.interrupt();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The task built from the worker and code 17 runs on a fresh thread, which keeps
                // it off the main thread during onPause.
                new Thread(new f_2(currentWorker, 17)).start();
            }
        } catch (Exception e) {
            Log.e("StopComm", e.getMessage());
        }
    }


    @Override
    public final void onPostResume() {
        super.onPostResume();
        // 0x16 is 22, and the task is built from this activity.
        f_2 task = new f_2(this, 0x16);
        // Schedule the delayed task
        delayHandler.postDelayed(task, 3000);
    }


    /**
     * Probes each attached USB device with the default serial prober and logs it. Devices with no
     * driver, or with permission already granted, are only logged. For the first device that has a
     * driver but no permission, it registers a receiver, asks UsbManager for permission and stops,
     * so one call makes at most one request.
     */
    public final void probeDevices() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = prober.probeDevice(device);
            if (driver == null) {
                Log.i("Driver 22 ", device.toString());
            } else {
                Log.i("Driver 22 ", driver.getDevice().toString());
                if (!usbManager.hasPermission(device)) {
                    String TTTAS = "TTTAS";
                    Log.d(TTTAS, "Need USB permission ...");
                    // A one-slot holder, starting as null, shared with the receiver built from it.
                    Boolean[] u = {null};
                    l0_2 usbReceiver = new l0_2(u, 0);
                    String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
                    // The intent and the filter below use the same action string, so the
                    // permission reply broadcast matches the receiver, which is registered before
                    // the request is made.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(MainHorizonActivity.this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                    registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                    usbManager.requestPermission(device, permissionIntent);
                    break;
                }
            }
        }

    }

}
