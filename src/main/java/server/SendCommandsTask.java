/*
 * Fetches the autoswing on and off commands for a device and user and stores them through
 * AutoSwingSettings. The response can hold either lists of commands or a single on and off string.
 * The task's result is always null.
 */
package server;

import android.content.Context;
import android.net.Uri;

import app.api.ApiRequestBuilder;
import app.location.LocationProvider;
import app.session.AutoSwingSettings;
import com.valrelio.mobile.parse.JsonTask;
import request.RequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SendCommandsTask extends ParsedServerTask<Void, JSONObject, Void> {

    private final String deviceId;
    private final String userId;
    private final LocationProvider settings;

    public SendCommandsTask(Context context, String deviceId, String userId, LocationProvider settings) {
        super(context, RequestFactory.jsonCacheDefault);

        this.deviceId = deviceId;
        this.userId = userId;
        this.settings = settings;
    }

    /**
     * Copies the object's values in the order that names() returns them, each coerced with
     * getString. An empty object gives an empty array without calling names().
     */
    private String[] parseCommands(JSONObject jsonObject) throws JSONException {
        String commands[] = new String[jsonObject.length()];
        for (int i = 0; i < jsonObject.length(); i++)
            commands[i] = jsonObject.getString(jsonObject.names().getString(i));
        return commands;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return builder.autoswingSettings(deviceId, userId);
    }

    @Override
    protected JsonTask<JSONObject, Void> createParser() {
        return new JsonTask<JSONObject, Void>(getContext()) {
            @Override
            public Void process(JSONObject json) throws JSONException {

                // With OnCommands present, OffCommands must also be an object, or getJSONObject
                // throws JSONException.
                if(json.has("OnCommands")) {
                    new AutoSwingSettings(getContext(), deviceId, settings).saveCommands(parseCommands(json.getJSONObject("OnCommands")),
                            parseCommands(json.getJSONObject("OffCommands")));
                }
                else {
                    // The older single-command form is wrapped in one-element arrays so both forms
                    // are saved the same way.
                    new AutoSwingSettings(getContext(), deviceId, settings).saveCommands(new String[] { json.getString("on") },
                            new String[] { json.getString("off") });
                }

                return null;
            }
        };
    }

}
