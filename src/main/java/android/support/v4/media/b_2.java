/*
 * Gathers unrelated static helpers: name lookups for one-based int codes, applying a fragment view
 * state, a little integer arithmetic, reading a binder from a parcel, logging helpers, and many
 * short StringBuilder concatenations. The class has no fields, so each result depends only on the
 * arguments and the views or parcels passed in. ControlLineToggles builds its failure message with
 * newBuilderThreeStrings.
 */
package android.support.v4.media;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.List;

public abstract class b_2 {
    /**
     * Codes run from 1; any other value, including 0, yields the four-letter string "null", not a
     * null reference.
     */
    public static String getAddRemoveName(int i) {
        if (i == 1) {
            return "NONE";
        }
        if (i == 2) {
            return "ADDING";
        }
        if (i == 3) {
            return "REMOVING";
        }
        return "null";
    }

    /**
     * Same numbering that applyEffectState acts on: 1 REMOVED, 2 VISIBLE, 3 GONE, 4 INVISIBLE.
     */
    public static String getVisibilityName(int i) {
        if (i == 1) {
            return "REMOVED";
        }
        if (i == 2) {
            return "VISIBLE";
        }
        if (i == 3) {
            return "GONE";
        }
        if (i == 4) {
            return "INVISIBLE";
        }
        return "null";
    }

    public static String getBackoffName(int i) {
        return i == 1 ? "EXPONENTIAL" : i == 2 ? "LINEAR" : "null";
    }

    public static String getWorkRequestPolicyName(int i) {
        return i == 1 ? "RUN_AS_NON_EXPEDITED_WORK_REQUEST" : i == 2 ? "DROP_WORK_REQUEST" : "null";
    }

    /**
     * Takes the one-based state code that getVisibilityName names; 0 makes throw null raise a
     * NullPointerException. After subtracting one, 0 removes the view from its parent, 1 to 3 set
     * VISIBLE, GONE or INVISIBLE, and larger codes return without change; e.g. i = 3 gives i2 = 2
     * and the view becomes GONE.
     */
    public static final void applyEffectState(int i, View view) {
        ViewGroup group = null;
        if (i == 0) {
            throw null;
        }
        int i2 = i - 1;
        if (i2 != 0) {
            int visibility;
            if (i2 == 1) {
                // Level 2 is Log.VERBOSE, so these messages appear only when verbose logging is
                // enabled for the FragmentManager tag.
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
                }
                visibility = View.VISIBLE;
            } else if (i2 == 2) {
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
                }
                visibility = View.GONE;
            } else if (i2 != 3) {
                return;
            } else {
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                }
                visibility = View.INVISIBLE;
            }
            view.setVisibility(visibility);
            return;
        }
        // Removal needs a ViewGroup parent; a view with no parent, or another parent type, is left
        // in place.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            group = (ViewGroup) parent;
        }
        if (group != null) {
            if (Log.isLoggable("FragmentManager", 2)) {
                Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + group);
            }
            group.removeView(view);
        }
    }

    /**
     * Multiplies before dividing so truncation happens once at the end, e.g. (7, 3, 2, 1) gives 21
     * / 2 = 10, plus 1 is 11; an i3 of 0 throws ArithmeticException and a large product can
     * overflow int.
     */
    public static int scaleAndOffset(int i, int i2, int i3, int i4) {
        return i * i2 / i3 + i4;
    }

    /**
     * String.valueOf turns a null str into "null", so (null, 2) returns 6 instead of throwing.
     */
    public static int lengthWithOffset(String str, int i) {
        return String.valueOf(str).length() + i;
    }

    /**
     * The RemoteException is returned, not thrown, and carries no message; the caller decides
     * whether to throw it.
     */
    public static RemoteException createRemoteException(String str, Throwable th) {
        // The ads library's error log.
        Log.e("Ads", str, th);
        return new RemoteException();
    }

    /**
     * The parcel is recycled after the binder is read, so the caller must not touch it again.
     */
    public static IObjectWrapper readObjectWrapper(Parcel parcel) {
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        parcel.recycle();
        return asInterface;
    }

    /**
     * The list size must equal i exactly; e.g. a size of 2 with i = 3 throws "... operation
     * requires 3 parameters found 2". Index i2 is not checked against i, so list.get can still
     * throw.
     */
    public static Object getCheckedListItem(Enum command, int i, List list, int i2) {
        // The measurement library's argument-count check.
        if (list.size() != i) {
            throw new IllegalArgumentException(command.name() + " operation requires " + i + " parameters found " + list.size());
        }
        return list.get(i2);
    }

    /**
     * The leading int is only the builder's initial capacity and never appears in the output; (16,
     * "n=", 5) returns "n=5".
     */
    public static String concatStringIntAround(int i, String str, int i2) {
        return new StringBuilder(i).append(str).append(i2).toString();
    }

    public static String concatThreeStrings(int i, String str, String str2, String str3) {
        return new StringBuilder(i).append(str).append(str2).append(str3).toString();
    }

    public static String concatFourStrings(int i, String str, String str2, String str3, String str4) {
        return new StringBuilder(i).append(str).append(str2).append(str3).append(str4).toString();
    }

    /**
     * Appends the RecyclerView, its adapter, layout manager and context to sb and returns the
     * whole builder text, including anything sb held before.
     */
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        sb.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:" + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return sb.toString();
    }

    public static String concatStringInt(String str, int i) {
        return new StringBuilder(str).append(i).toString();
    }

    public static String concatStringIntStringInt(String str, int i, String str2, int i2) {
        return new StringBuilder(str).append(i).append(str2).append(i2).toString();
    }

    public static String concatFragment(String str, Fragment fragment, String str2) {
        return new StringBuilder(str).append(fragment).append(str2).toString();
    }

    public static String concatTwoStrings(String str, String str2) {
        return new StringBuilder(str).append(str2).toString();
    }

    public static String joinThreeStrings(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    public static String appendTwoStrings(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    /**
     * Returns the builder itself so the caller can keep appending, as ControlLineToggles does with
     * the similar newBuilderThreeStrings.
     */
    public static StringBuilder createBuilderFourStrings(int i, String str, String str2, String str3, String str4) {
        return new StringBuilder(i).append(str).append(str2).append(str3).append(str4);
    }

    public static StringBuilder newBuilderWith(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderIntSuffix(String str, int i, String str2) {
        return new StringBuilder(str).append(i).append(str2);
    }

    public static StringBuilder newBuilderIntsAndStrings(String str, int i, String str2, int i2, String str3) {
        return new StringBuilder(str).append(i).append(str2).append(i2).append(str3);
    }

    public static StringBuilder newBuilderTwoStrings(String str, String str2) {
        return new StringBuilder().append(str).append(str2);
    }

    public static StringBuilder newBuilderThreeStrings(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    public static void logDebugMessage(Object measurement, String str) {
        // The measurement service's debug log.
        Log.d("FA", str);
    }

    /**
     * Lets only null through; any non-null argument throws ClassCastException.
     */
    public static void checkNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static String concatStrings(String str, String str2) {
        return str + str2;
    }

    /**
     * Throws ClassCastException whatever the argument.
     */
    public static void throwClassCast(Object obj) {
        throw new ClassCastException();
    }
}
