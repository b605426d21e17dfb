package app.executor;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final Handler host;

    public MainThreadExecutor(Handler host) {
        this.host = host;
    }

    /**
     * Each runnable is posted to the host Handler rather than run inline.
     */
    public final void execute(Runnable runnable) {
        host.post(runnable);
    }
}
