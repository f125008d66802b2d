/*
 * Server task that requests the stat sync endpoint through the default JSON cache request and
 * hands the parsed object to a StatTypeSyncExecutor built from the task's context.
 */
package app.scores;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import app.sync2.StatTypeSyncExecutor;
import request.RequestFactory;
import server.ParsedServerTask;

public class ScorecardTask extends ParsedServerTask<Void, JSONObject, Void> {
    public ScorecardTask(Context ctx) {
        super(ctx, RequestFactory.jsonCacheDefault);
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return builder.syncStat();
    }

    @Override
    protected JsonTask<JSONObject, Void> createParser() {
        return new StatTypeSyncExecutor(getContext());
    }
}
