/*
 * Fetches stat averages from the server and writes them into the score_stat_averages table. The
 * parser reads the stats object, copies each of seven known keys into its matching column as a
 * string, skipping keys that are absent or null, and issues one update with no selection or
 * arguments.
 */
package app.scores;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import app.util3.ProviderUriBuilder;
import request.RequestFactory;
import server.ParsedServerTask;

public class StatsUpdateTask extends ParsedServerTask<Void, JSONObject,Void> {
    /**
     * Field initializers run after the superclass constructor, so getContext() sees what that
     * constructor set up; createParser returns this same instance every time.
     */
    private JsonTask<JSONObject, Void> updater = new JsonTask<JSONObject, Void>(getContext()){
        @Override
        public Void process(JSONObject object) throws JSONException {
            // getJSONObject throws JSONException when stats is missing or not an object, so
            // nothing is written then.
            JSONObject stats = object.getJSONObject("stats");
            ContentValues values = buildStatsValues(stats);
            getContentResolver().update(ProviderUriBuilder.buildTableUri("score_stat_averages"), values, null, null);
            return null;
        }
    };

    public StatsUpdateTask(Context ctx) {
        super(ctx, RequestFactory.jsonCacheDefault);
    }

    private ContentValues buildStatsValues(JSONObject stats) throws JSONException {
        ContentValues values = new ContentValues();
        putIfPresent(values, stats, "par3", "score_par_3");
        putIfPresent(values, stats, "par4", "score_par_4");
        putIfPresent(values, stats, "par5", "score_par_5");
        putIfPresent(values, stats, "putts", "putts");
        putIfPresent(values, stats, "gir3", "gir_par_3");
        putIfPresent(values, stats, "gir4", "gir_par_4");
        putIfPresent(values, stats, "gir5", "gir_par_5");
        return values;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either leaves the column out; a
     * number is stored in string form, so 4.2 becomes "4.2".
     */
    private void putIfPresent(ContentValues values, JSONObject stats, String source, String column) throws JSONException {
        if(stats.isNull(source)){
            return;
        }

        String value = stats.getString(source);
        values.put(column, value);
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return builder.statAverages();
    }

    @Override
    protected JsonTask<JSONObject, Void> createParser() {
        return updater;
    }
}
