/*
 * Stores the per-hole statistics the server returns for one round as automatic score detail rows,
 * then uploads the round. process first hands the JSON to SaveShotsTask when a round matches the
 * score id. For each hole it then maps JSON fields to stat type ids, adds a default putt count,
 * and keeps only stats the golfer tracks and has not entered manually. Each hole's rows go to the
 * provider in their own batch. If any rows were written, ScoreUploadTask runs synchronously with
 * the round key; when nothing was written or the upload fails, a SCORES_RELOADED local broadcast
 * is sent instead.
 */
package app.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.valrelio.mobile.core.entities.GolferLookup;
import com.valrelio.mobile.core.entities.ScoreCard;

import app.error.ApiErrorBase;
import com.valrelio.mobile.parse.JsonTask;
import app.scorecard2.ScoreUploadTask;
import app.shot.ShotDatabase;
import app.tasks.SaveScoreTask;
import app.tasks.SaveShotsTask;
import app.util3.ProviderUriBuilder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoStatStoreExecutor extends JsonTask<JSONObject, Boolean> {

    /**
     * Resolved once at construction, so every row this task writes carries the golfer who was
     * current at that moment.
     */
    private final long golferId;
    private final long roundId;
    private final String roundKey;

    public AutoStatStoreExecutor(Context context, long roundId, String roundKey) {
        super(context);
        this.roundId = roundId;
        this.roundKey = roundKey;
        this.golferId = GolferLookup.getCurrentGolferId();
    }

    /**
     * manual_entry 0 marks the row as automatic and note is left null. The value may be 0 for the
     * fairway and approach results.
     */
    private ContentValues buildStatValues(int holeIndex, int statId, Long statValue) {
        ContentValues values = new ContentValues();
        values.put("golfer_id", this.golferId);
        values.put("stat_type_id", statId);
        values.put("hole_index", holeIndex);
        values.put("value", statValue);
        values.put("note", (String) null);
        values.put("manual_entry", Integer.valueOf(0));
        return values;
    }

    /**
     * Skips keys that start with an upper-case letter, null values and fields that statTypeIdFor
     * maps to 0. Shot results are read through parseShotResult, playableDrive becomes 1 or 0, and
     * every other field is read as a long.
     */
    private Hashtable<Integer, Long> parseHoleStats(JSONObject holeObj) throws JSONException {
        Hashtable<Integer, Long> stats = new Hashtable();
        Iterator iterator = holeObj.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (!Character.isUpperCase(key.charAt(0)) && !holeObj.isNull(key)) {
                int statId = statTypeIdFor(key).intValue();
                if (statId != 0) {
                    long statValue;
                    if (key.equals("approachShotResult") || key.equals("fairwayResult")) {
                        statValue = parseShotResult(holeObj.getString(key)).longValue();
                    } else if (key.equalsIgnoreCase("playableDrive")) {
                        statValue = holeObj.getBoolean("playableDrive") ? 1 : 0;
                    } else {
                        statValue = holeObj.getLong(key);
                    }
                    // Zero is kept only for stat ids 2 and 35, the fairway and approach results,
                    // where parseShotResult yields 0 for an empty or unknown word. For example,
                    // putts 0 is dropped, but fairwayResult "" is stored as 0.
                    if (statId == 2 || statId == 35 || statValue > 0) {
                        stats.put(Integer.valueOf(statId), Long.valueOf(statValue));
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Maps a JSON field name, ignoring case, to a stat type id. A result of 0 means the field is
     * not stored; this covers unknown names and listed ones such as holeStartTime or pitches.
     */
    private static Integer statTypeIdFor(String fieldName) {
        if (fieldName.equalsIgnoreCase("approachClubType")) {
            return Integer.valueOf(36);
        }
        if (fieldName.equalsIgnoreCase("approachLength")) {
            return Integer.valueOf(34);
        }
        if (fieldName.equalsIgnoreCase("approachShotResult")) {
            return Integer.valueOf(35);
        }
        if (fieldName.equalsIgnoreCase("chips")) {
            return Integer.valueOf(49);
        }
        if (fieldName.equalsIgnoreCase("clubTypeOffTee")) {
            return Integer.valueOf(7);
        }
        if (fieldName.equalsIgnoreCase("distanceOffTee")) {
            return Integer.valueOf(8);
        }
        if (fieldName.equalsIgnoreCase("drivingDistance")) {
            return Integer.valueOf(28);
        }
        if (fieldName.equalsIgnoreCase("fairwayResult")) {
            return Integer.valueOf(2);
        }
        if (fieldName.equalsIgnoreCase("firstPuttDistance")) {
            return Integer.valueOf(29);
        }
        if (fieldName.equalsIgnoreCase("greenLocation")) {
            return Integer.valueOf(0);
        }
        if (fieldName.equalsIgnoreCase("holeEndTime")) {
            return Integer.valueOf(0);
        }
        if (fieldName.equalsIgnoreCase("holeStartTime")) {
            return Integer.valueOf(0);
        }
        if (fieldName.equalsIgnoreCase("holeStatsCreated")) {
            return Integer.valueOf(0);
        }
        if (fieldName.equalsIgnoreCase("hoursPlayed")) {
            return Integer.valueOf(25);
        }
        if (fieldName.equalsIgnoreCase("madePuttDistance")) {
            return Integer.valueOf(42);
        }
        if (fieldName.equalsIgnoreCase("mulligans")) {
            return Integer.valueOf(39);
        }
        if (fieldName.equalsIgnoreCase("obPenalties")) {
            return Integer.valueOf(53);
        }
        if (fieldName.equalsIgnoreCase("paceOfPlay")) {
            return Integer.valueOf(58);
        }
        if (fieldName.equalsIgnoreCase("penaltyStrokes")) {
            return Integer.valueOf(6);
        }
        if (fieldName.equalsIgnoreCase("pitches")) {
            return Integer.valueOf(0);
        }
        if (fieldName.equalsIgnoreCase("playableDrive")) {
            return Integer.valueOf(43);
        }
        if (fieldName.equalsIgnoreCase("sandShots")) {
            return Integer.valueOf(5);
        }
        if (fieldName.equalsIgnoreCase("sandShotsNearGreen")) {
            return Integer.valueOf(0);
        }
        if (fieldName.equalsIgnoreCase("score")) {
            return Integer.valueOf(1);
        }
        if (fieldName.equalsIgnoreCase("putts")) {
            return Integer.valueOf(3);
        }
        return Integer.valueOf(0);
    }

    /**
     * Reads the settings table and collects the stat_type_id of every row whose track_mobile is
     * above 0. An empty table gives an empty list, so no stat is stored. The cursor is closed on
     * both the normal and the throwing path.
     */
    private ArrayList<Integer> loadTrackedStatTypes() {
        ArrayList<Integer> ids = new ArrayList();
        Uri statTypesUri = ProviderUriBuilder.buildTableUri("settings");
        Cursor cursor = getContentResolver().query(statTypesUri, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int trackMobileCol = cursor.getColumnIndex("track_mobile");
                int statTypeIdCol = cursor.getColumnIndex("stat_type_id");
                do {
                    if (cursor.getInt(trackMobileCol) > 0) {
                        ids.add(Integer.valueOf(cursor.getInt(statTypeIdCol)));
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            if (cursor != null) {
                cursor.close();
            }
            throw t;
        }
        cursor.close();
        return ids;
    }

    /**
     * Maps a result word, ignoring case, to its code: Hit 1, Right 2, Left 3, Long 4, Short 5.
     * Null, empty or any other word gives 0.
     */
    private static Long parseShotResult(String field) {
        if (TextUtils.isEmpty(field)) {
            return Long.valueOf(0);
        }
        long statValue;
        if (field.equalsIgnoreCase("Hit")) {
            statValue = 1;
        } else if (field.equalsIgnoreCase("Right")) {
            statValue = 2;
        } else if (field.equalsIgnoreCase("Left")) {
            statValue = 3;
        } else if (field.equalsIgnoreCase("Short")) {
            statValue = 5;
        } else if (field.equalsIgnoreCase("Long")) {
            statValue = 4;
        } else {
            return Long.valueOf(0);
        }
        return Long.valueOf(statValue);
    }

    /**
     * Builds one insert per row for score/{roundId}/detail and applies them all in a single batch;
     * an empty list does nothing. A RemoteException is printed and not rethrown, so the caller
     * still counts the hole as written.
     */
    private void insertScoreValues(List<ContentValues> list) throws OperationApplicationException {
        if (list.size() > 0) {
            Uri detailsUri = ProviderUriBuilder.buildSubItemUri("score", this.roundId, "detail");
            ArrayList<ContentProviderOperation> ops = new ArrayList();
            for (ContentValues values : list) {
                ops.add(ContentProviderOperation.newInsert(detailsUri).withValues(values).build());
            }
            try {
                getContentResolver().applyBatch("com.valrelio.mobile.AppProvider", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Boolean process(JSONObject rootObj) throws OperationApplicationException, JSONException {
        // A round id of 0 or below ends the task at once with true, before any database access.
        if (this.roundId <= 0) {
            return Boolean.valueOf(true);
        }
        if (!rootObj.has("Holes")) {
            Log.w("AutoStatStoreExecutor", "No Holes returned from server");
            return Boolean.valueOf(true);
        }
        // Shots are saved only when a round is found for this score id; the stat rows below are
        // written either way.
        ScoreCard round = new ShotDatabase(getContext()).getRoundByScore(this.roundId);
        if (round != null) {
            new SaveShotsTask(getContext(), round.getId()).process(rootObj);
        }
        Uri detailsUri = ProviderUriBuilder.buildSubItemUri("score", this.roundId, "detail");
        boolean changed = false;
        ArrayList<Integer> trackedStatTypes = loadTrackedStatTypes();
        List<ContentValues> values = new LinkedList();
        JSONArray holes = rootObj.getJSONArray("Holes");
        for (int i = 0; i < holes.length(); i++) {
            JSONObject holeObj = holes.getJSONObject(i);
            int holeNumber = holeObj.getInt("holeNumber");
            Hashtable<Integer, Long> autoStats = parseHoleStats(holeObj);
            // The manual-entry lookup returns a map keyed by hole number. A hole with no entry
            // gets an empty list, so every automatic stat for it is eligible.
            ArrayList<Integer> manualStats = (ArrayList) SaveScoreTask.loadHoleManualEntries(getContext(), detailsUri, holeNumber).get(holeNumber);
            if (manualStats == null) {
                manualStats = new ArrayList();
            }
            // A score without putts of its own gets two putts when both stats are tracked
            if (autoStats.containsKey(Integer.valueOf(1)) && !autoStats.containsKey(Integer.valueOf(3)) && !manualStats.contains(Integer.valueOf(1)) && trackedStatTypes.contains(Integer.valueOf(1)) && trackedStatTypes.contains(Integer.valueOf(3)) && !manualStats.contains(Integer.valueOf(3))) {
                // For example, a hole with score 5 and no putts value gets putts 2, unless either
                // stat was entered by hand.
                autoStats.put(Integer.valueOf(3), Long.valueOf(2));
            }
            // The list is reused across holes and emptied here, so each batch holds only this
            // hole's rows.
            values.clear();
            // Only tracked stats that the golfer has not entered manually are stored
            for (int statId : autoStats.keySet()) {
                if (trackedStatTypes.contains(Integer.valueOf(statId)) && !manualStats.contains(Integer.valueOf(statId))) {
                    values.add(buildStatValues(holeNumber, statId, autoStats.get(Integer.valueOf(statId))));
                }
            }
            if (values.size() > 0) {
                insertScoreValues(values);
                changed = true;
            }
        }
        // The upload runs only after every hole is stored. An ApiErrorBase resets changed, so the
        // broadcast below still tells listeners to reload.
        if (changed) {
            try {
                new ScoreUploadTask(getContext(), this.roundId).executeSync(this.roundKey);
            } catch (ApiErrorBase e) {
                changed = false;
                e.printStackTrace();
            }
        }
        if (!changed) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.valrelio.mobile.SCORES_RELOADED"));
        }
        // Returns true on every path that completes; JSON and batch errors propagate as
        // exceptions.
        return Boolean.valueOf(true);
    }
}
