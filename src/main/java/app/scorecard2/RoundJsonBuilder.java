/*
 * Turns database rows for one round into a JSON object. loadCursor must be called first: it reads
 * the current row of the round cursor into roundJson. addStats then walks a second cursor of
 * per-hole statistics and attaches them under "stats". getRoundJson returns whatever has been
 * built so far, or null before loadCursor.
 */
package app.scorecard2;

import android.database.Cursor;

import app.database.AppDatabase;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoundJsonBuilder {
    private Cursor cursor;
    private JSONObject roundJson;
    private HashMap<Integer, JSONObject> statsByType;

    /**
     * Reads only the cursor's current row; the caller positions it. On a JSONException the trace
     * is printed and the partly filled object is returned.
     */
    private JSONObject buildRoundJson() {
        JSONObject round = new JSONObject();
        JSONObject tee = new JSONObject();
        try {
            // Rows whose server_id is zero or negative are written without an "id" key.
            if (AppDatabase.getLong(cursor, "server_id") > 0) {
                round.put("id", AppDatabase.getLong(cursor, "server_id"));
            }
            round.put("date", AppDatabase.getLong(cursor, "play_date"));
            round.put("user_id", AppDatabase.getString(cursor, "user_id"));
            round.put("facility_id", AppDatabase.getString(cursor, "facility_id"));
            round.put("courseDefId", AppDatabase.getString(cursor, "courseDefId"));
            round.put("courseVersionId", AppDatabase.getString(cursor, "courseVersionId"));
            round.put("tee_id", AppDatabase.getInt(cursor, "tee_id"));
            round.put("score_type", AppDatabase.getString(cursor, "score_type"));
            round.put("is_complete", AppDatabase.getString(cursor, "is_complete"));
            round.put("start_hole", AppDatabase.getString(cursor, "start_hole"));
            round.put("detail_level", AppDatabase.getString(cursor, "detail_level"));
            round.put("nine_hole", AppDatabase.getBoolean(cursor, "nine_hole"));
            round.put("back", AppDatabase.getBoolean(cursor, "back"));
            round.put("nine_grouping", AppDatabase.getInt(cursor, "nine_grouping"));
            round.put("differential", AppDatabase.getDouble(cursor, "differential"));
            round.put("total_score", AppDatabase.getString(cursor, "total_score"));
            round.put("slope", AppDatabase.getInt(cursor, "slope"));
            round.put("rating", AppDatabase.getDouble(cursor, "rating"));
            round.put("hcp_before", AppDatabase.getInt(cursor, "hcp_before"));
            round.put("hcp_after", AppDatabase.getInt(cursor, "hcp_after"));
            round.put("total_score_esc", AppDatabase.getInt(cursor, "total_score_esc"));
            round.put("esc_max", AppDatabase.getInt(cursor, "esc_max"));
            round.put("total_par", AppDatabase.getInt(cursor, "total_par"));
            round.put("total_net_score", AppDatabase.getInt(cursor, "total_net_score"));
            round.put("last_modified", AppDatabase.getString(cursor, "last_modified"));
            round.put("notify_off", AppDatabase.getBoolean(cursor, "notify_off"));
            round.put("note", AppDatabase.getString(cursor, "note"));
            round.put("enter_user_id", AppDatabase.getString(cursor, "enter_user_id"));

            // Tee name and course name are nested under "tee" instead of sitting at the top level.
            tee.put("name", AppDatabase.getString(cursor, "tee_name"));
            tee.put("course_name", AppDatabase.getString(cursor, "course_name"));

            round.put("tee", tee);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return round;
    }

    /**
     * Groups rows by stat type into one object per type. For type 5 with value 4 on hole 3,
     * entered by hand, the object gains "h3": 4 and "fh3": true beside "stat_type_id": "5" and
     * "store_hbh": "true". Needs roundJson from loadCursor and rebuilds the grouping on each call.
     */
    void addStats(Cursor statsCursor) throws JSONException {
        statsByType = new HashMap<>();

        // Consumes the cursor from its current position to the end.
        while (statsCursor.moveToNext()) {
            int statTypeId = AppDatabase.getInt(statsCursor, "stat_type_id");
            // stat types 101 and 102 are not sent
            if (statTypeId == 101 || statTypeId == 102) {
                continue;
            }

            int holeIndex = AppDatabase.getInt(statsCursor, "hole_index");
            int value = AppDatabase.getInt(statsCursor, "value");
            boolean manualEntry = AppDatabase.getBoolean(statsCursor, "manual_entry");

            JSONObject statJson = statsByType.get(statTypeId);
            if (statJson == null) {
                statJson = new JSONObject();
                statJson.put("stat_type_id", String.valueOf(statTypeId));
                statJson.put("store_hbh", "true");
                statsByType.put(statTypeId, statJson);
            }

            statJson.put("h" + holeIndex, value);
            statJson.put("fh" + holeIndex, manualEntry);
        }

        JSONArray statsArray = new JSONArray();
        // HashMap iteration has no set order, so the stat objects may appear in any order in the
        // array.
        for (JSONObject statJson : statsByType.values()) {
            statsArray.put(statJson);
        }
        roundJson.put("stats", statsArray);
    }

    void loadCursor(Cursor c) {
        cursor = c;
        roundJson = buildRoundJson();
    }

    JSONObject getRoundJson() {
        return roundJson;
    }
}
