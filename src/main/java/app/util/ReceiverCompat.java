/*
 * Routes receiver registration to one of two Context.registerReceiver overloads depending on the
 * flags and the permission, and forwards foreground-service starts unchanged.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.content.ContextCompat;

/// Helpers for registering broadcast receivers and starting foreground services.
///
/// `registerReceiverCompat` falls back to permission-gated registration with
/// `<applicationId>.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION` when `RECEIVER_NOT_EXPORTED` is
/// requested without a broadcast permission; the app must hold that permission.
public abstract class ReceiverCompat {

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        // Flags with RECEIVER_NOT_EXPORTED and a null permission take this path and are registered
        // with the package-specific permission and no flags at all.
        if ((flags & Context.RECEIVER_NOT_EXPORTED) != 0 && broadcastPermission == null) {
            String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Permission " + permission + " is required by your application to receive broadcasts, please add it to your manifest");
            }
            return context.registerReceiver(receiver, filter, permission, scheduler);
        }
        // Only RECEIVER_VISIBLE_TO_INSTANT_APPS survives the mask, so any export flags are dropped
        // on this path.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    public static ComponentName startForegroundServiceCompat(Context context, Intent intent) {
        // Context.startForegroundService exists from API 26, so callers must run at that level or
        // above.
        return context.startForegroundService(intent);
    }

}
