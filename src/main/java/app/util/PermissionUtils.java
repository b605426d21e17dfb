package app.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * View lookups of the view bindings (androidx viewbinding's ViewBindings.findChildViewById, which
 * no registry serves here).
 */
public final class PermissionUtils {

    /** The view with the id below root (root itself is not matched), or null when there is none. */
    public static View findChildViewById(int id, View root) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
