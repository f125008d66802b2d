/*
 * Replaces the whole clubs table with the clubs in the JSON object. One insert is built per entry,
 * and all of them are applied in one batch after the table is emptied.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.ProviderUriBuilder;

import com.valrelio.mobile.parse.JsonTask;

public class ClubSync extends JsonTask<JSONObject, Void> {
    public ClubSync(Context context) {
        super(context);
    }

    @Override
    public Void process(JSONObject data)
        throws OperationApplicationException, RemoteException, JSONException {
        Uri uri = ProviderUriBuilder.buildTableUri("clubs");
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

        // Reused across entries, which is harmless because all six keys are put on every pass.
        ContentValues values = new ContentValues();
        // The key itself is not stored. The stored number comes from each club's "id" field.
        for (Iterator<String> jsonIter = data.keys(); jsonIter.hasNext(); ) {
            String clubId = jsonIter.next();
            JSONObject club = data.getJSONObject(clubId);

            values.put("number", club.getInt("id"));
            values.put("type", club.getString("type"));
            values.put("class", club.getString("class"));
            values.put("name", club.getString("long_name"));
            // A JSON null distance is stored as a database null.
            values.put("distance", !club.isNull("distance") ? club.getInt("distance") : null);
            values.put("sort_order", club.getInt("sortorder"));
            batchOperations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        }
        // Parsing finishes in the loop before this delete, so a malformed entry throws and leaves
        // the old rows in place.
        getResolver().delete(uri, null, null);
        getResolver().applyBatch("com.valrelio.mobile.AppProvider", batchOperations);
        return null;
    }
}
