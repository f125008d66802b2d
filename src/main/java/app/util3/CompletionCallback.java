/*
 * Receives the result of type T once some work completes.
 */
package app.util3;

public interface CompletionCallback<T> {
    void onComplete(T result);
}
