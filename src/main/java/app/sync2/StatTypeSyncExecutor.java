/*
 * Rebuilds the stat_type and stat_option tables from the "stats" array of a server response in one
 * provider batch. For each stat it copies a fixed list of columns, works out whether the current
 * member level allows tracking it, and queues an insert. Inserts for any of the stat's options
 * follow, linked by the stat's _id. The two deletes are queued first, so clearing the tables and
 * refilling them happen in the same applyBatch call.
 */
package app.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import app.database.JsonValuesBuilder;
import com.valrelio.mobile.parse.JsonTask;
import app.util3.ProviderUriBuilder;

import com.valrelio.mobile.core.preferences.UserSettings;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the whole stat_type and stat_option tables with the list sent by the server.
 */
public class StatTypeSyncExecutor extends JsonTask<JSONObject, Void> {
    private final UserSettings userSettings = UserSettings.getInstance();

    public StatTypeSyncExecutor(Context context) {
        super(context);
    }

    @Override
    public Void process(JSONObject json) throws OperationApplicationException, RemoteException, JSONException {
        // Operations are only collected until applyBatch, so a JSON error while building them
        // leaves both tables unchanged.
        ArrayList<ContentProviderOperation> operations = new ArrayList();
        operations.add(ContentProviderOperation.newDelete(ProviderUriBuilder.buildTableUri("stat_type")).build());
        operations.add(ContentProviderOperation.newDelete(ProviderUriBuilder.buildTableUri("stat_option")).build());
        JSONArray statArray = json.getJSONArray("stats");
        for (int i = 0; i < statArray.length(); i++) {
            // Only the listed keys are copied from the stat object; any other key in the JSON is
            // left out of the row.
            ContentValues values = new JsonValuesBuilder(statArray.getJSONObject(i)).setIncludedColumns(Arrays.asList(new String[]{"id", "_id", "name", "description", "formula", "ignore_formula", "tracked_formula", "weight", "decimals", "default_hole_value", "category", "input_type", "total_method", "total_value", "detail_total_type", "detail_show", "last_modified", "tab_min", "val_min", "val_max", "calc_total", "calc_hbh", "calc_stroke", "locked", "addict_only", "store_total", "store_hbh", "store_stroke", "store_options", "user_account_level_allows_tracking"})).toContentValues();
            // Tracking is allowed when accessMemberLevel is at least 1 or addict_only is not "1".
            // Level 0 with addict_only "1" gives false, level 0 with "0" gives true, and any level
            // of 1 or more gives true.
            boolean accessGranted = userSettings.accessMemberLevel >= 1;
            boolean addictOnly = !values.getAsString("addict_only").equals("1");
            if (accessGranted || addictOnly) {
                accessGranted = true;
            } else {
                accessGranted = false;
            }
            values.put("user_account_level_allows_tracking", Boolean.valueOf(accessGranted));
            operations.add(ContentProviderOperation.newInsert(ProviderUriBuilder.buildTableUri("stat_type")).withValues(values).build());
            // The choices of a stat (input type 3) go to stat_option under the stat's id.
            JSONArray options = statArray.getJSONObject(i).optJSONArray("options");
            for (int j = 0; options != null && j < options.length(); j++) {
                ContentValues option = new JsonValuesBuilder(options.getJSONObject(j)).setIncludedColumns(Arrays.asList(new String[]{"id", "value", "weight", "name", "detail_display", "last_modified"})).toContentValues();
                // Each option row gets the parent's _id as stat_type_id. A stat without an options
                // array adds no option rows.
                option.put("stat_type_id", values.getAsString("_id"));
                operations.add(ContentProviderOperation.newInsert(ProviderUriBuilder.buildTableUri("stat_option")).withValues(option).build());
            }
        }
        getContentResolver().applyBatch("com.valrelio.mobile.AppProvider", operations);
        return null;
    }
}
