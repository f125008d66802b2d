/*
 * ApiError subtype for JSON whose "code" is 1046; if the parsed code differs, construction throws
 * IllegalArgumentException.
 */
package app.error;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCode1046Error extends ApiError {

    public ErrorCode1046Error(JSONObject src) throws JSONException {
        super(src);

        if (getCode() != 1046) {
            throw new IllegalArgumentException("Code '1046' was expected. Found '" + getCode() +"' instead.");
        }
    }
}
