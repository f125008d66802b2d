/*
 * ApiError subtype for JSON whose "code" is 1001; if the parsed code differs, construction throws
 * IllegalArgumentException.
 */
package app.error;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCode1001Error extends ApiError {

    public ErrorCode1001Error(JSONObject src) throws JSONException {
        super(src);

        if (getCode() != 1001) {
            throw new IllegalArgumentException("Code '1001' was expected. Found '" + getCode() +"' instead.");
        }
    }
}
