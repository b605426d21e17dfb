package app.executor;

import android.os.Handler;

import androidx.appcompat.app.d_2;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final d_2 host;

    public MainThreadExecutor(d_2 host) {
        this.host = host;
    }

    /**
     * Each runnable is posted to the Handler held in host.f rather than run inline.
     */
    public final void execute(Runnable runnable) {
        ((Handler) host.f).post(runnable);
    }
}
