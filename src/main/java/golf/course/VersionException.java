package golf.course;

/**
 * File content version is not supported.
 */
public class VersionException extends FormatException {

    /**
     * Extends FormatException, so handlers catching FormatException also catch this.
     */
    public VersionException(String message) {
        super(message);
    }
}
