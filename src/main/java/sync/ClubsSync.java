/*
 * Runs up to two phases, chosen by flags fixed at construction. With user set, it builds the bag
 * JSON from preferences and the user_clubs table, sends it, and then broadcasts the upload action.
 * With course set, it fetches club types and then the bag, each through a ParsedServerTask whose
 * parser handles the reply, and then broadcasts the download action. When both flags are set the
 * upload runs first, so the bag is fetched only after the local one has been sent.
 */
package sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import app.api.ApiRequestBuilder;
import app.error.ApiErrorBase;
import app.preferences.AppPreferences;
import app.sync.BagSync;
import app.sync.ClubSync;
import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.parse.JsonTask;
import request.RequestFactory;
import server.ParsedServerTask;
import server.ServerTask;

/**
 * With course set, brings down the club types ("clubs") and the user's bag ("user_clubs"); with
 * user set, sends the bag up. Each direction ends with the broadcast the clubs screen waits for.
 */
public class ClubsSync extends SyncTask {
    private final boolean course;
    private final boolean user;

    public ClubsSync(Context context, ContentProviderClient provider, String authToken, boolean course, boolean user) {
        super(context, provider, authToken);
        this.course = course;
        this.user = user;
    }

    public void sync() throws ApiErrorBase, IOException, ParserConfigurationException, SAXException {
        if (user) {
            try {
                uploadBag();
            } catch (RemoteException | JSONException e) {
                throw new IOException(e);
            }
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.valrelio.mobile.ACTION_CLUBS_UPLOADED"));
        }
        if (course) {
            // The two requests run one after the other, club types first; the download broadcast
            // is sent only if both return normally.
            new ParsedServerTask<Void, JSONObject, Void>(getContext(), RequestFactory.jsonCacheDefault) {
                @Override
                protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
                    return builder.listClubTypes();
                }

                @Override
                protected JsonTask<JSONObject, Void> createParser() {
                    return new ClubSync(getContext());
                }
            }.executeSync(getAuthToken());
            new ParsedServerTask<Void, JSONObject, Void>(getContext(), RequestFactory.jsonCacheDefault) {
                @Override
                protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
                    return builder.getBag();
                }

                @Override
                protected JsonTask<JSONObject, Void> createParser() {
                    return new BagSync(getContext());
                }
            }.executeSync(getAuthToken());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.valrelio.mobile.ACTION_CLUBS_DOWNLOADED"));
        }
    }

    /**
     * Sends the whole bag in the form BagSync reads: {id, name, clubs: {number: {type, rfid, range}}}.
     */
    private void uploadBag() throws RemoteException, JSONException, ApiErrorBase {
        SharedPreferences prefs = AppPreferences.getPreferences(getContext());
        final JSONObject bag = new JSONObject();
        // Missing preferences fall back to id 0 and an empty name, and the bag is still sent.
        bag.put("id", prefs.getInt("my_bag_id", 0));
        bag.put("name", prefs.getString("my_bag_name", ""));
        JSONObject clubs = new JSONObject();
        // A null projection asks for every column, which is why the needed ones are looked up by
        // name below.
        Cursor c = getProvider().query(ProviderUriBuilder.buildTableUri("user_clubs"), null, null, null, null);
        try {
            // The provider answers user_clubs with its own fixed columns, so they are found by name.
            int typeColumn = c.getColumnIndex("club_type");
            int tagColumn = c.getColumnIndex("tag");
            int rangeColumn = c.getColumnIndex("range");
            int numberColumn = c.getColumnIndex("number");
            while (c.moveToNext()) {
                JSONObject club = new JSONObject();
                club.put("type", c.getString(typeColumn));
                // A null tag becomes an empty rfid string while a null range becomes JSON null, so
                // the two reach the server in different forms.
                club.put("rfid", c.isNull(tagColumn) ? "" : c.getString(tagColumn));
                club.put("range", c.isNull(rangeColumn) ? JSONObject.NULL : c.getInt(rangeColumn));
                // Clubs are keyed by their number as a string; since put replaces, two rows with
                // the same number leave only the later one.
                clubs.put(c.getString(numberColumn), club);
            }
        } finally {
            // Closed in finally so the cursor is released even when a put throws JSONException.
            c.close();
        }
        bag.put("clubs", clubs);

        new ServerTask<Void, JSONObject, Void>(getContext(), RequestFactory.jsonCacheDefault) {
            @Override
            protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
                // The bag goes to updateBag as JSON text; it is final so this anonymous class can
                // read it.
                return builder.updateBag(bag.toString());
            }

            @Override
            protected Void parseResponse(JSONObject response) {
                // The reply body is not used; only a normal return counts as success.
                return null;
            }
        }.executeSync(getAuthToken());
    }
}
