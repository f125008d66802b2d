/*
 * Replaces the stored user clubs with the clubs of the bag described in the JSON, then saves the
 * bag's id and name in preferences. Every club's insert is built before anything is deleted, and
 * the inserts run as one batch.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.ProviderUriBuilder;

import com.valrelio.mobile.parse.JsonTask;
import app.preferences.AppPreferences;

public class BagSync extends JsonTask<JSONObject, Void> {
    public BagSync(Context context) {
        super(context);
    }

    @Override
    public Void process(JSONObject data)
        throws OperationApplicationException, RemoteException, JSONException {
        SharedPreferences prefs = AppPreferences.getPreferences(getContext());
        // The id and name are read here but written to preferences only after the clubs are
        // stored, so a later JSON error leaves the old id and name beside the old club rows.
        int bagId = data.getInt("id");
        String bagName = data.getString("name");
        // From here on, data is the clubs object. Its keys only serve to look up each club entry.
        data = data.getJSONObject("clubs");

        Uri uri = ProviderUriBuilder.buildTableUri("user_clubs");
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
        // One ContentValues is reused, which is harmless because every pass puts all three keys
        // and so leaves no value from the previous club.
        ContentValues values = new ContentValues();
        for (Iterator<String> jsonIter = data.keys(); jsonIter.hasNext(); ) {
            String clubId = jsonIter.next();
            JSONObject club = data.getJSONObject(clubId);

            values.put("club_type", club.getString("type"));
            String rfid = club.getString("rfid");
            // An empty rfid or the literal "NULL" is stored as an empty tag.
            if (TextUtils.isEmpty(rfid) || "NULL".equals(rfid)) {
                rfid = "";
            }
            values.put("tag", rfid);
            // A JSON null range is stored as a database null rather than failing getInt.
            values.put("range", !club.isNull("range") ? club.getInt("range") : null);
            batchOperations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        }
        // The delete runs as a separate call before the batch. Any JSON error has already been
        // thrown in the loop, so a malformed club leaves the existing rows untouched.
        getResolver().delete(uri, null, null);
        getResolver().applyBatch("com.valrelio.mobile.AppProvider", batchOperations);
        prefs.edit()
            .putInt("my_bag_id", bagId)
            .putString("my_bag_name", bagName)
            .apply();
        return null;
    }
}
