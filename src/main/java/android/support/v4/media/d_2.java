/*
 * Groups one-line static helpers, each passing its arguments to a single Android framework call
 * and returning the framework's result where there is one; the helpers share no state and can be
 * called in any order.
 */
package android.support.v4.media;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.media.MediaDescription;
import android.net.Uri;
import android.security.NetworkSecurityPolicy;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;

/**
 * Thin static wrappers around framework API calls.
 */
public abstract class d_2 {

    public static AudioTrack.Builder d() {
        return new AudioTrack.Builder();
    }

    public static AudioTrack.Builder e(AudioTrack.Builder builder) {
        // Stream mode lets the track be fed by repeated writes while it plays, and the same
        // builder comes back for chaining.
        return builder.setTransferMode(AudioTrack.MODE_STREAM);
    }

    public static Object n(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    public static void o() {
    }

    public static void p(Activity activity, String[] permissions) {
        // The activity's permission-result callback receives 12345 as the request code that
        // matches this request.
        activity.requestPermissions(permissions, 12345);
    }

    public static void r(AudioTrack audioTrack, AudioDeviceInfo deviceInfo) {
        audioTrack.setPreferredDevice(deviceInfo);
    }

    public static void t(MediaDescription.Builder builder, Uri mediaUri) {
        builder.setMediaUri(mediaUri);
    }

    public static void u(NetworkSecurityPolicy networkSecurityPolicy) {
        networkSecurityPolicy.isCleartextTrafficPermitted();
    }

    public static void v(StaticLayout.Builder builder, TextDirectionHeuristic textDir) {
        builder.setTextDirection(textDir);
    }
}
