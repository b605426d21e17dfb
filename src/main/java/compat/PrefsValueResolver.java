package compat;

import java.util.Map;

/**
 * Reads the result of a location permission request (permission name to granted). Only the
 * approximate (coarse) location answer is looked up; a missing answer gives the default.
 */
public final class PrefsValueResolver {
    public static Object get(Map results, Boolean defaultValue) {
        Object granted = results.get("android.permission.ACCESS_COARSE_LOCATION");
        return granted != null ? granted : defaultValue;
    }
}
