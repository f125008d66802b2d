/*
 * Stores the tees of a course and the holes of each tee from a JSON response: tees go under the
 * course's tee URI, holes under the score's hole URI, all as inserts applied in one batch. Without
 * tee data, or with an empty tee array, nothing is written and ScoreCard.create() is returned;
 * otherwise a ScoreCard is built from the stored id.
 */
package golf.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.valrelio.mobile.core.entities.ScoreRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.JsonValuesBuilder;
import app.round.ScoreCard;
import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.parse.JsonTask;

/**
 * Update local tees and holes database.
 *
 */
public class HolesSyncTask extends JsonTask<JSONObject, ScoreCard> {

    /**
     * Holds the score's local id, not the course id; it keys the hole URI and the returned
     * ScoreCard.
     */
    private final long courseId;
    private final Uri scoreUri;
    private final Uri teeUri;

    /**
     * Renames the JSON num field to the hole_index column when building hole rows.
     */
    private static final Map<String, String> holeColumnMap = new HashMap<String, String>();
    static {
        holeColumnMap.put("num", "hole_index");
    }

    public HolesSyncTask(Context c, ScoreRef s) {
        super(c);

        this.courseId = s.getLocalScoreId();
        this.scoreUri = ProviderUriBuilder.buildSubItemUri("score", courseId, "hole");
        this.teeUri = ProviderUriBuilder.buildSubItemUri("course", s.getCourseId(), "tee");
    }

    private void insertHole(ArrayList<ContentProviderOperation> ops, JSONObject json) throws JSONException {
        ContentValues item = new JsonValuesBuilder(json).setColumnMap(holeColumnMap).toContentValues();
        ops.add(ContentProviderOperation.newInsert(scoreUri).withValues(item).build());
    }

    /**
     * The holes array is kept out of the tee row, since its entries become rows of their own.
     */
    private void insertTee(ArrayList<ContentProviderOperation> ops, JSONObject json) throws JSONException {
        ContentValues item = new JsonValuesBuilder(json)
                .setExcludedColumns(Arrays.asList("holes"))
                .toContentValues();
        ops.add(ContentProviderOperation.newInsert(this.teeUri).withValues(item).build());
    }

    @Override
    public ScoreCard process(JSONObject json) throws OperationApplicationException, RemoteException, JSONException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // getJSONObject throws JSONException when course is missing or not an object.
        JSONObject courseJson = json.getJSONObject("course");

        // Add tees
        if (courseJson.has("tee")) {

            // Create array of items
            JSONArray teesJson = courseJson.getJSONArray("tee");
            if (teesJson.length() == 0) // No tees
                return ScoreCard.create();

            // Holes of every tee go to the same score URI, queued right after their tee. A tee
            // without a holes array throws JSONException here, so nothing is applied.
            for (int teeIndex = 0; teeIndex < teesJson.length(); ++ teeIndex) {
                JSONObject teeJson = teesJson.getJSONObject(teeIndex);
                insertTee(ops, teeJson);

                // Holes
                JSONArray holesJson = teeJson.getJSONArray("holes");
                for (int holeIndex = 0; holeIndex < holesJson.length(); ++ holeIndex) {
                    JSONObject hole = holesJson.getJSONObject(holeIndex);
                    insertHole(ops, hole);
                }
            }

            getResolver().applyBatch("com.valrelio.mobile.AppProvider", ops);
        } else { // No tee data in the response
            return ScoreCard.create();
        }

        return new ScoreCard(courseId);
    }
}
