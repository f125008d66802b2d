package app.util3;

/**
 * Thrown when a form field's text is rejected by its validator.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
