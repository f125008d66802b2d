package user;

import android.content.Context;
import android.net.Uri;

import com.valrelio.mobile.core.preferences.UserSettings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import app.error.ApiErrorBase;
import request.RequestFactory;
import server.ServerTask;

/**
 * Loads the signed-in user's profile (account/get_user_info.php) and saves it as the current
 * UserSettings.
 */
public class UserSettingsLoader extends ServerTask<Void, JSONObject, UserSettings> {

    public UserSettingsLoader(Context context) {
        super(context, RequestFactory.jsonCacheDefault);
    }

    public UserSettingsLoader(Context context, boolean requiresAuth) {
        super(context, requiresAuth, RequestFactory.jsonCacheDefault);
    }

    /**
     * Loads the settings on the calling (background) thread with the given token.
     */
    public UserSettings load(String authToken) throws ApiErrorBase {
        return executeSync(authToken);
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return builder.userInfo();
    }

    @Override
    protected UserSettings parseResponse(JSONObject response) throws IOException, IllegalAccessException, JSONException {
        return UserSettings.save(getContext(), response);
    }
}
