package app.common;

import com.android.volley.VolleyError;

/**
 * Base of the app's server errors. A VolleyError, so a request's parse step can hand it to
 * Volley's error path and the caller's future rethrows it as the cause.
 */
public class AppException extends VolleyError {

    public AppException(String message) {
        super(message);
    }
}
