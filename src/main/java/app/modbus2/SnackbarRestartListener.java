/*
 * On a snackbar action click, reads the app's version code and dismisses the snackbar. It then
 * schedules a TransformTask with that code on the monitor's UI handler three seconds later.
 */
package app.modbus2;

import android.content.pm.PackageManager;
import android.view.View;

import com.Syrotor.Hubble.ModbusMonitor;
import com.google.android.material.snackbar.Snackbar;

public final class SnackbarRestartListener implements View.OnClickListener {
    public final ModbusMonitor monitor;
    public final Snackbar snackbar;

    public SnackbarRestartListener(ModbusMonitor monitor,Snackbar snackbar) {
        this.monitor = monitor;
        this.snackbar =snackbar;
    }

    @Override
    public void onClick(View v) {
        // Stays 0 if the package lookup fails, and the task is still scheduled with that value.
        int code = 0;
        try {
            code = monitor.getPackageManager().getPackageInfo(monitor.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        snackbar.dismiss();
        try {
            TransformTask mTask = new TransformTask(monitor, code, 1);
            monitor.uiHandler.postDelayed(mTask, 3000);                          //run after 3000msec
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
