/*
 * Abstract ApiError subtype whose package-private constructor only forwards the JSON.
 */
package app.error;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiErrorBase extends ApiError {

    ApiErrorBase(JSONObject src) throws JSONException {
        super(src);
    }
}
