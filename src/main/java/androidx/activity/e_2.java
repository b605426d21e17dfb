/*
 * Forwards a context-available notification to one of two static hooks, chosen by the stored type:
 * 0 calls ComponentActivity.m and any other value calls FragmentActivity.o, each receiving the
 * stored activity.
 */
package androidx.activity;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import contextaware.OnContextAvailableListener;

public final class e_2 implements OnContextAvailableListener {
    public final int a;
    public final ComponentActivity b;

    /**
     * The field is typed ComponentActivity but is always set from a FragmentActivity, which keeps
     * the cast in the default branch valid.
     */
    public e_2(final FragmentActivity activity, final int contextType) {
        this.a = contextType;
        this.b = activity;
    }

    @Override
    public final void onContextAvailable(final Context context) {
        final int contextType = this.a;
        final ComponentActivity activity = this.b;
        switch (contextType) {
            default: {
                FragmentActivity.o((FragmentActivity)activity);
                break;
            }
            case 0: {
                ComponentActivity.m(activity);
                break;
            }
        }
    }
}
