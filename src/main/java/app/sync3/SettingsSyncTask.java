/*
 * Fetches stat settings from the server and replaces the local settings table with them in one
 * content provider batch. The parser queues a delete of the whole table, then one insert per
 * returned setting, and applies the list at the end. Because the batch keeps that order, the
 * delete runs before the inserts.
 */
package app.sync3;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.parse.JsonTask;
import request.RequestFactory;
import server.ParsedServerTask;

public class SettingsSyncTask extends ParsedServerTask<Void, JSONObject, Void> {
    /**
     * Shared by every parse; operations are applied in the order they are added.
     */
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    /**
     * Reused for every row and cleared in queueInsertSettings before its columns are filled.
     */
    private final ContentValues values = new ContentValues();
    private final JsonTask<JSONObject, Void> task = new JsonTask<JSONObject, Void>
            (getContext()) {
        @Override
        public Void process(JSONObject response)
                throws OperationApplicationException,
                RemoteException, JSONException {
            queueDeleteSettings();
            JSONArray jsonSettings = response.getJSONArray("settings");
            // An empty "settings" array leaves the batch holding only the delete, which empties
            // the table.
            for (int i = 0; i < jsonSettings.length(); i++) {
                queueInsertSettings(jsonSettings.getJSONObject(i));
            }
            applyOperations(getContentResolver());

            return null;
        }
    };

    public SettingsSyncTask(Context context) {
        super(context, RequestFactory.jsonCacheDefault);
    }

    private void applyOperations(ContentResolver r) throws OperationApplicationException, RemoteException {
        // The batch targets the provider registered under this authority string.
        r.applyBatch("com.valrelio.mobile.AppProvider", operations);
    }

    private void queueDeleteSettings() {
        operations.add(ContentProviderOperation.newDelete(
                ProviderUriBuilder.buildTableUri("settings")
        ).build());
    }

    private void queueInsertSettings(JSONObject jsonSetting) throws JSONException {
        values.clear();
        putSetting(jsonSetting, "stat_type_id");
        putSetting(jsonSetting, "user_id");
        putSetting(jsonSetting, "track_mobile");
        putSetting(jsonSetting, "track_pc");
        putSetting(jsonSetting, "show_details");
        putSetting(jsonSetting, "show_mygame");

        operations.add(ContentProviderOperation.newInsert(
                ProviderUriBuilder.buildTableUri("settings")
        ).withValues(values).build());
    }

    private void putSetting(JSONObject jsonSetting, String column) throws JSONException {
        // Every column is stored as a string. getString throws if the server row lacks the key,
        // which stops parsing before the batch is applied.
        values.put(column, jsonSetting.getString(column));
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder api) {
        return api.statSettings();
    }

    @Override
    protected JsonTask<JSONObject, Void> createParser() {
        return task;
    }
}
