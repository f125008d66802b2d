/*
 * Registers a new account. buildUrl puts the email, username, gender flag and names into the
 * create-account URL, buildBody adds only the password as a map body, and parseResponse reads the
 * session token from the JSON reply. ServerTask runs these steps and returns that token as the
 * String result.
 */
package user;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import request.RequestFactory;
import server.ServerTask;

/**
 * Creates an account (account/create_account.php), with the password in the request's body. The
 * result is the new account's session token.
 */
public class RegisterTask extends ServerTask<Map<String, String>, JSONObject, String> {
    private final String email;
    private final String username;
    private final String password;
    private final boolean female;
    private final String firstName;
    private final String lastName;

    public RegisterTask(Context context, String email, String username, String password, boolean female,
                        String firstName, String lastName) {
        // The false fills the slot that UserSettingsLoader's constructor names requiresAuth, since
        // no session exists before the account does. mapBodyFactory sends the Map that buildBody
        // returns.
        super(context, false, RequestFactory.mapBodyFactory);
        this.email = email;
        this.username = username;
        this.password = password;
        this.female = female;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        // createAccount receives the negation of female.
        return ApiRequestBuilder.createAccount(email, username, !female, firstName, lastName);
    }

    @Override
    protected Map<String, String> buildBody() {
        // Only the password goes in the body; every other field travels in the URL.
        Map<String, String> body = new HashMap<>();
        body.put("password", password);
        return body;
    }

    @Override
    protected String parseResponse(JSONObject response) throws JSONException {
        // The same token field as the sign-in reply (SessionRequest).
        return response.getString("session-guid");
    }
}
