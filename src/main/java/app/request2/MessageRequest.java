/*
 * Server task that sends a key and returns the response's message string. The URL comes from
 * ApiRequestBuilder.resetPassword with that key. parseResponse reads the message field and throws
 * JSONException when it is absent.
 */
package app.request2;

import android.content.Context;
import android.net.Uri;

import app.api.ApiRequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import request.RequestFactory;

import server.ServerTask;

public class MessageRequest extends ServerTask<Void,JSONObject,String>
{
    private final String messageKey;

    public MessageRequest(Context context, String messageKey) {
        super(context, false, RequestFactory.jsonCacheDefault);
        this.messageKey = messageKey;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return ApiRequestBuilder.resetPassword(messageKey);
    }

    @Override
    protected String parseResponse(JSONObject response) throws JSONException
    {
        String message = response.getString("message");
        return message;
    }

}
