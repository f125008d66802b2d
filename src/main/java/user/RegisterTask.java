package user;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import request.RequestFactory;
import server.ServerTask;

/**
 * Creates an account (account/create_account.php). The result is the new account's session token.
 */
public class RegisterTask extends ServerTask<Void, JSONObject, String> {
    private final String email;
    private final String username;
    private final String password;
    private final boolean female;
    private final String firstName;
    private final String lastName;

    public RegisterTask(Context context, String email, String username, String password, boolean female,
                        String firstName, String lastName) {
        super(context, false, RequestFactory.jsonCacheDefault);
        this.email = email;
        this.username = username;
        this.password = password;
        this.female = female;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return ApiRequestBuilder.createAccount(email, username, password, !female, firstName, lastName);
    }

    @Override
    protected String parseResponse(JSONObject response) throws JSONException {
        // The same token field as the sign-in reply (SessionRequest).
        return response.getString("session-guid");
    }
}
