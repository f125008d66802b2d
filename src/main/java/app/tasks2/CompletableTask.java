package app.tasks2;

import java.util.concurrent.Executor;

import normeza.Preconditions;

/**
 * A {@link CompletableTask} is a {@link Task} that offers methods to complete the task.
 */
final class CompletableTask<TResult> extends Task<TResult> {

    private final Object lock = new Object();
    private final ListenerQueue<TResult> listeners = new ListenerQueue<>();
    private boolean done;
    private TResult result;
    private Exception exception;

    /**
     * Throws an IllegalStateException if this Task is already complete
     */
    private void checkNotDone() {
        Preconditions.checkState(!done, "Task is already complete");
    }

    /**
     * Notifies listeners if this task is done
     */
    private void notifyIfDone() {
        // Only done is read under the lock. Draining happens after the lock is released, so the
        // lock is never held while listeners are handled.
        synchronized (lock) {
            if (!done) {
                return;
            }
        }

        listeners.drain(this);
    }

    @Override
    public Task<TResult> addOnCompleteListener(Executor executor, CompletionCallback<TResult> listener) {
        ExecutorCallbackWrapper<TResult> wrapper = new ExecutorCallbackWrapper<>(executor, listener);
        listeners.add(wrapper);

        // A listener added after completion would otherwise never hear of it, so adding one always
        // checks for completion.
        notifyIfDone();

        return this;
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            // A task completed with a null result still counts as successful; only a stored
            // exception marks failure.
            return done && exception == null;
        }
    }

    /**
     * Completes this {@link Task} with the given {@link Exception}
     */
    public void setException(Exception exception) {
        // A null exception is rejected because exception == null is what marks success.
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized (lock) {
            // Completing twice throws IllegalStateException; trySetException returns false
            // instead.
            checkNotDone();
            done = true;
            this.exception = exception;
        }

        listeners.drain(this);
    }

    /**
     * Marks this {@link Task} as complete with the given value
     */
    public void setResult(TResult result) {
        synchronized (lock) {
            checkNotDone();
            done = true;
            this.result = result;
        }

        listeners.drain(this);
    }

    /**
     * Marks this {@link Task} as complete with the given exception. If it is already done, then
     * this does nothing.
     */
    public boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");

        synchronized (lock) {
            // Already done: the first outcome is kept and nothing is drained again.
            if (done) {
                return false;
            }

            done = true;
            this.exception = exception;
        }

        listeners.drain(this);
        return true;
    }

}
