/*
 * Wraps an activity as a Kotlin Function0, so reportFullyDrawn can be passed wherever a
 * no-argument callback is expected; each invoke reports again.
 */
package androidx.activity;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;

public final class ReportFullyDrawnAction implements Function0 {
    public final ComponentActivity activity;

    public ReportFullyDrawnAction(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Returns null because this function produces no value.
        this.activity.reportFullyDrawn();
        return null;
    }
}
