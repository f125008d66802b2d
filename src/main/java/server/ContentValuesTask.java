/*
 * Sends the entries of a ContentValues set as URL query parameters to a server call whose base URL
 * a subclass supplies, and ignores the response body. sendValues stores the values and then runs
 * the call synchronously, so it has to be called from a background thread and before any buildUrl
 * call.
 */
package server;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.api.ApiRequestBuilder;
import app.error.ApiErrorBase;
import request.RequestFactory;

import java.util.Map;

import org.json.JSONObject;

public abstract class ContentValuesTask extends ServerTask<Void, JSONObject, Void> {

    private final String endpoint;

    private ContentValues values;

    public ContentValuesTask(Context context, String endpoint) {
        super(context, RequestFactory.jsonCacheDefault);

        this.endpoint = endpoint;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        Uri.Builder uriBuilder = buildBase(builder);
        // Each value goes through String.valueOf, so a null value is sent as the text "null".
        for (Map.Entry<String, Object> value : values.valueSet()) {
            uriBuilder.appendQueryParameter(value.getKey(), String.valueOf(value.getValue()));
        }
        return uriBuilder;
    }

    protected abstract Uri.Builder buildBase(ApiRequestBuilder builder);

    @Override
    protected Void parseResponse(JSONObject jsonObject) {
        return null;
    }

    public void sendValues(ContentValues values) throws ApiErrorBase {
        this.values = values;
        // The endpoint string is passed as executeSync's authToken argument.
        executeSync(endpoint);
    }
}
