/*
 * Fetches one JSON object from the server. The constructor stores a key, a value and a
 * LocationProvider, and buildUrl hands all three to the ApiRequestBuilder's deviceAppVersion.
 * parseResponse passes the parsed JSON back to the caller unchanged.
 */
package app.api2;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import app.location.LocationProvider;
import request.RequestFactory;
import server.ServerTask;

public class ApiRequest extends ServerTask<Void, JSONObject, JSONObject>
{
    public final String key;
    public final String value;
    public final LocationProvider params;

    public ApiRequest(Activity activity, String key, String value, LocationProvider params)
    {
        super(activity, RequestFactory.jsonCacheDefault);

        this.key = key;
        this.value = value;
        this.params = params;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder urlProvider)
    {
        return urlProvider.deviceAppVersion(key, value, params);
    }

    @Override
    protected JSONObject parseResponse(JSONObject json)
    {
        // No mapping is needed, so the result is the raw response object itself.
        return json;
    }
}
