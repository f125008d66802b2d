/*
 * ApiError subtype for JSON whose "code" is 1; if the parsed code differs, construction throws
 * IllegalArgumentException.
 */
package app.error;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCode1Error extends ApiError {

    public ErrorCode1Error(JSONObject src) throws JSONException {
        super(src);

        if (getCode() != 1) {
            throw new IllegalArgumentException("Code '1' was expected. Found '" + getCode() +"' instead.");
        }
    }
}
