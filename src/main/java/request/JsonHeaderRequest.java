package request;

import app.cache.CachePolicy;

import java.util.Map;

import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * The map given here is returned from getParams() as-is. Responses go through the same code/data handling
 * as ApiJsonRequest with CachePolicy.DEFAULT.
 */
public class JsonHeaderRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> headers;

    /**
     * Creates a new POST request.
     *
     * @param url      Адреса запроса
     * @param listener Обработчик, вызываемый при успешном получении ответа
     */
    public JsonHeaderRequest(String url, Response.ErrorListener errorListener,
                             Response.Listener<JSONObject> listener,
                             Map<String, String> headers) {
        super(1, url, errorListener);
        this.listener = listener;
        // Kept by reference, so later changes the caller makes to the map show up in getParams(), and null
        // stays null.
        this.headers = headers;
    }

    /**
     * Returns a Response object that is the result of the request.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        return ApiJsonRequest.parseJsonResponse(networkResponse, CachePolicy.DEFAULT);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        this.listener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() {
        return headers;
    }
}
