package app.util3;

import android.content.ContentValues;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.JsonValuesBuilder;

/**
 * A server round (the object RoundJsonBuilder uploads) as a row of the score table: "id" is the
 * server_id and "date" the play_date; the nested tee and stats are left to the caller.
 */
public final class RoundJsonMapper {

    private static final Map<String, String> COLUMN_MAP = new HashMap<String, String>();

    static {
        COLUMN_MAP.put("id", "server_id");
        COLUMN_MAP.put("date", "play_date");
    }

    private RoundJsonMapper() {
    }

    public static ContentValues toContentValues(JSONObject roundJson) throws JSONException {
        return new JsonValuesBuilder(roundJson).setColumnMap(COLUMN_MAP)
                .setIncludedColumns(Arrays.asList("id", "date", "course_id", "tee_id", "user_id", "score_type",
                        "is_complete", "start_hole", "detail_level", "nine_hole", "back", "nine_grouping",
                        "differential", "total_score", "slope", "rating", "hcp_before", "hcp_after",
                        "total_score_esc", "esc_max", "total_par", "total_net_score", "last_modified",
                        "notify_off", "note", "enter_user_id"))
                .toContentValues();
    }
}
