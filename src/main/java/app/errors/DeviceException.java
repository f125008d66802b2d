package app.errors;

/**
 * A failure while talking to a Bluetooth device: opening, writing, reading or parsing its reply.
 */
public class DeviceException extends Exception {

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
