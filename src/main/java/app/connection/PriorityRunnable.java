/*
 * Wraps a task so that it sets its own thread's Android priority before running.
 */
package app.connection;

class PriorityRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        // Runs on the thread that executes this runnable, so the priority applies to that thread.
        android.os.Process.setThreadPriority(this.priority);
        this.runnable.run();
    }
}
