package connection;

import java.util.concurrent.Callable;

/**
 * Runs a task on the calling thread and waits for its result.
 */
public class TaskHelper {
    public static <T> T await(Callable<T> task) {
        try {
            return task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
