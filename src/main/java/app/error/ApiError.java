/*
 * Turns a server error JSON object into an exception. fromJson reads "code" and rejects 0. It
 * returns a dedicated subclass for codes 1, 1001, 1015, 1018 and 1046, or a plain ApiError for any
 * other code. Each subclass constructor re-checks its code after this constructor has read the
 * fields.
 */
package app.error;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppException;

public class ApiError extends AppException {

    private final int code;
    private final String status;
    private final String message;

    /**
     * Reads code, status and message; org.json getters throw JSONException when a key is missing
     * or has the wrong type, so a partial object fails here.
     */
    public ApiError(JSONObject src) throws JSONException {
        // The exception message carries the full JSON text.
        super("JSON telling about the error was received: " + src.toString());
        this.code = src.getInt("code");
        this.status = src.getString("status");
        this.message = src.getString("message");
    }

    static public ApiError fromJson(JSONObject src) throws JSONException {
        int err = src.getInt("code");
        // A code of 0 throws IllegalArgumentException instead of producing an ApiError.
        if (err == 0) {
            throw new IllegalArgumentException("Code of '" + err + "' was found, but doesn't seem to be an error.");
        }

        switch (err) {

            case 1: {
                return new ErrorCode1Error(src);
            }

            case 1001: {
                return new ErrorCode1001Error(src);
            }

            case 1015: {
                return new ErrorCode1015Error(src);
            }

            case 1018: {
                return new ErrorCode1018Error(src);
            }

            case 1046: {
                return new ErrorCode1046Error(src);
            }
        }

        // Any other nonzero code, such as 42, gives a plain ApiError.
        return new ApiError(src);
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the JSON "message" field, which is separate from the exception message built in the
     * constructor.
     */
    public String getErrorMessage() {
        return message;
    }
}
