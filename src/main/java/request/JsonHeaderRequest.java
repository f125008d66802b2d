package request;

import app.cache.CachePolicy;

import java.util.Map;

import org.json.JSONObject;

import p.i_2;
import p.l_2;
import p.n_2;

/**
 * The map given here is returned from r() as-is. Responses go through the same code/data handling
 * as ApiJsonRequest with CachePolicy.DEFAULT.
 */
public class JsonHeaderRequest extends l_2<JSONObject> {
    private final n_2.b_2<JSONObject> listener;
    private final Map<String, String> headers;

    /**
     * Creates a new POST request.
     *
     * @param url      Адреса запроса
     * @param listener Обработчик, вызываемый при успешном получении ответа
     */
    public JsonHeaderRequest(String url, n_2.a_2 errorListener,
                             n_2.b_2<JSONObject> listener,
                             Map<String, String> headers) {
        super(1, url, errorListener);
        this.listener = listener;
        // Kept by reference, so later changes the caller makes to the map show up in r(), and null
        // stays null.
        this.headers = headers;
    }

    /**
     * Returns a Response object that is the result of the request.
     */
    @Override
    protected n_2<JSONObject> G(i_2 networkResponse) {
        return ApiJsonRequest.parseJsonResponse(networkResponse, CachePolicy.DEFAULT);
    }

    @Override
    protected void i(JSONObject response) {
        this.listener.a(response);
    }

    @Override
    protected Map<String, String> r() {
        return headers;
    }
}
