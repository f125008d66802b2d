/*
 * Server task that requests a session-guid string for an email and password. The password is
 * hashed in the constructor, and only the hash is kept. The hash is passed with the email to
 * ApiRequestBuilder.sessionGuid to build the URL. parseResponse returns the session-guid field and
 * throws JSONException when it is missing.
 */
package app.request2;

import android.content.Context;
import android.net.Uri;

import app.api.ApiRequestBuilder;
import app.util3.PasswordHasher;

import org.json.JSONException;
import org.json.JSONObject;

import request.RequestFactory;

import server.ServerTask;

public class SessionRequest extends ServerTask<Void,JSONObject,String>
{
    private String userEmail;
    private String passwordHash;

    public SessionRequest(Context context, String userEmail, String password) {
        super(context, false, RequestFactory.jsonCacheDefault);
        this.userEmail = userEmail;
        this.passwordHash = PasswordHasher.hash(password);
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return ApiRequestBuilder.sessionGuid(userEmail, passwordHash);
    }

    @Override
    protected String parseResponse(JSONObject response) throws JSONException
    {
        String test = response.getString("session-guid");
        return test;
    }

}
