/*
 * ApiErrorBase subtype for JSON whose "code" is 1015; if the parsed code differs, construction
 * throws IllegalArgumentException.
 */
package app.error;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCode1015Error extends ApiErrorBase {

    public ErrorCode1015Error(JSONObject src) throws JSONException {
        super(src);

        if (getCode() != 1015) {
            throw new IllegalArgumentException("Code '1015' was expected. Found '" + getCode() +"' instead.");
        }
    }
}
