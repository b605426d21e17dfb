/*
 * Base for objects that wrap a host: the static factories pick a permission-host subclass by API
 * level and host type, subclasses supply the context and permission operations, and isRtl decides
 * text direction by treating the host as a DirectionEstimator, with defaultIsRtl as the fallback.
 */
package text.bidi;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.s_2;
import androidx.fragment.app.Fragment;

import permission.LegacyPermissionHost;
import permission.MarshmallowPermissionHost;

public abstract class HostDelegate {

    public final Object host;
    
    public HostDelegate(Object host) {
        this.host = host;
    }

    public static HostDelegate ofActivity(Activity activity) {
        // Below API 23 both factories return LegacyPermissionHost with 1. From 23, ofActivity
        // returns MarshmallowPermissionHost for an s_2 activity and LegacyPermissionHost with 0
        // for any other activity.
        if (Build.VERSION.SDK_INT < 23) {
            return new LegacyPermissionHost(activity, 1);
        }
        if (activity instanceof s_2) {
            return new MarshmallowPermissionHost((s_2) activity, 0);
        }
        return new LegacyPermissionHost(activity, 0);
    }

    public static HostDelegate ofFragment(Fragment fragment) {
        if (Build.VERSION.SDK_INT < 23) {
            return new LegacyPermissionHost(fragment, 1);
        }
        return new MarshmallowPermissionHost(fragment, 1);
    }

    public abstract Context getContext();

    /**
     * Direction used when there is no estimator or it cannot decide.
     *
     * @return true if the fallback direction is RTL.
     */
    public abstract boolean defaultIsRtl();

    public final boolean isRtl(CharSequence str, int length) {
        // Text must be non-null and length must lie between 0 and str.length(); otherwise
        // IllegalArgumentException is thrown.
        if (str == null || length < 0 || str.length() - length < 0) {
            throw new IllegalArgumentException();
        }
        DirectionEstimator estimator = (DirectionEstimator) host;
        if (estimator == null) {
            return defaultIsRtl();
        }
        // An estimator result of 0 means RTL and 1 means LTR; any other result, like a null host,
        // falls back to defaultIsRtl.
        switch (estimator.estimate(str, length)) {
            case 0:
                return true;
            case 1:
                return false;
            default:
                return defaultIsRtl();
        }
    }

    public abstract boolean shouldShowRationale(String permission);

    public abstract void requestWithRationale(String permission, String rationale,
                                       String positiveButton, int requestCode, int settingsRequestCode, String... permissions);

    public abstract void requestPermissions(String[] permissions, int requestCode);
}
