/*
 * Lets one thread wait, up to a timeout, for another to report completion or failure.
 * waitForSignal clears the previous outcome and waits; signal or setException records an outcome
 * and wakes a waiter. getStatus then tells which happened. wait and notify on this object both
 * need its monitor to be held.
 */
package app.util;

public class ResultLatch {
    private boolean signaled;
    private Throwable exception;
    private final int timeoutMillis;

    public ResultLatch(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    // Callers are expected to hold this object's monitor.
    private void signalWaiters() {
        signaled = true;
        // notify wakes only one waiting thread.
        notify();
    }

    public void setException(Throwable exception) {
        // The exception is stored before signalling, so a woken waiter sees status 1.
        this.exception = exception;
        signalWaiters();
    }

    public void signal() {
        signalWaiters();
    }

    public Throwable getException() {
        return exception;
    }

    // 1 = failed with an exception, 0 = signaled, 2 = no signal yet (timed out)
    public int getStatus() {
        if (exception != null) {
            return 1;
        }
        return signaled ? 0 : 2;
    }

    public void waitForSignal() {
        // Clearing first means an outcome from an earlier round is not mistaken for this one.
        signaled = false;
        exception = null;
        try {
            // A timeout of 0 makes Object.wait block until notified.
            wait(timeoutMillis);
        } catch (InterruptedException e) {
            // An interrupt is only printed; the status then shows whatever had been recorded by
            // that time.
            e.printStackTrace();
        }
    }
}
