/*
 * ApiErrorBase subtype for JSON whose "code" is 1018; if the parsed code differs, construction
 * throws IllegalArgumentException.
 */
package app.error;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCode1018Error extends ApiErrorBase {

    public ErrorCode1018Error(JSONObject src) throws JSONException {
        super(src);

        if (getCode() != 1018) {
            throw new IllegalArgumentException("Code '1018' was expected. Found '" + getCode() +"' instead.");
        }
    }
}
