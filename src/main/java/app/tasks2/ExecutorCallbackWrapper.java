/*
 * Adapts a CompletionCallback to the listener interface by running it on the given executor each
 * time a task reports completion.
 */
package app.tasks2;

import java.util.concurrent.Executor;

/**
 * Delivers the completion of a {@link Task} to a {@link CompletionCallback} on the given executor.
 */
class ExecutorCallbackWrapper<TResult>  implements CompletionListener<TResult> {

    private final Object lock = new Object();
    private final Executor executor;

    private CompletionCallback<TResult> listener;

    public ExecutorCallbackWrapper(Executor executor, CompletionCallback<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        // The callback is checked again inside the runnable, under the lock, so it runs only if it
        // is still set when the executor runs it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (listener != null) {
                        listener.onComplete(task);
                    }
                }
            }
        });
    }
}
