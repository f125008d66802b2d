/*
 * ThreadFactory that gives each new thread a numbered name and an Android thread priority.
 */
package app.connection;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final int priority;
    private final AtomicInteger threadCounter = new AtomicInteger();
    private final String threadName;

    public NamedThreadFactory(String name) {
        this(name, 0);
    }

    public NamedThreadFactory(String name, int priority) {
        // A null name is rejected at construction.
        this.threadName = Preconditions.checkNotNull(name, "Name must not be null");
        this.priority = priority;
    }

    /**
     * Example: a factory named io gives io[0], then io[1], with the counter rising once per
     * thread. The priority is applied by PriorityRunnable when the thread starts running, not
     * here. The builder capacity adds 13 characters for the brackets and the longest int.
     */
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = this.defaultFactory.newThread(new PriorityRunnable(runnable, this.priority));
        String name = this.threadName;
        int index = this.threadCounter.getAndIncrement();
        StringBuilder sb = new StringBuilder(String.valueOf(name).length() + 13);
        sb.append(name);
        sb.append("[");
        sb.append(index);
        sb.append("]");
        thread.setName(sb.toString());
        return thread;
    }
}
