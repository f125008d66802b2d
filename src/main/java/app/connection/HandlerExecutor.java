/*
 * Executor that posts each runnable to a Handler on the given looper. The runnable always runs
 * later on that looper's thread, even when execute is called from that thread.
 */
package app.connection;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}
