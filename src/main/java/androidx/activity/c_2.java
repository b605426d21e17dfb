package androidx.activity;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function0;

public final class c_2 implements Function0 {
    public final ComponentActivity c;

    public c_2(FragmentActivity activity) {
        c = activity;
    }

    @Override
    public final Object invoke() {
        // Returns null because this function produces no value.
        this.c.reportFullyDrawn();
        return null;
    }
}
