/*
 * Checked exception for input that fails format checks, optionally wrapping a cause.
 */
package golf.course;

public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
