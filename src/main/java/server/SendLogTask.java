/*
 * Posts a log text and a note as a map body to the log-report endpoint. Any response that reaches
 * parsing counts as success.
 */
package server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.api.ApiRequestBuilder;
import request.RequestFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendLogTask extends ServerTask<Map<String, String>, JSONObject, Boolean> {
    private final String logText;
    private final String noteText;

    public SendLogTask(Context context, String logText, String noteText) {
        super(context, RequestFactory.mapBodyFactory);

        this.logText = logText;
        this.noteText = noteText;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return builder.sendLogReport();
    }

    @Override
    protected Boolean parseResponse(JSONObject jsonObject) {
        Log.v("!!!!","server repsonse = " + jsonObject);
        // Failures never reach this method; they go through ServerTask's exception handling, so
        // the result is TRUE whenever it exists.
        return Boolean.TRUE;
    }

    @Override
    protected Map<String, String> buildBody() {
        Map<String, String> params = new HashMap<>();
        params.put("log", logText);
        params.put("note", noteText);
        return params;
    }
}
