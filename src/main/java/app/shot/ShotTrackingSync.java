/*
 * Reads one shot-tracking round and its shots through the content resolver, turns them into a
 * single JSON payload, and hands that payload to ScoreSyncTask for upload. sync calls loadRound
 * and then toJson, which passes the round to buildRoundJson. buildRoundJson looks up the score
 * row's server_id, loads the round's shots ordered by hole and shot number, splits them per hole
 * for holes 1 to 18, and builds each hole's shot list with buildHoleJson and buildShotJson. A null
 * result from buildRoundJson tells sync to send nothing. Every database read goes through the one
 * ContentResolver taken from the context at construction.
 */
package app.shot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valrelio.mobile.core.entities.ScoreCard;
import com.valrelio.mobile.core.entities.Shot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.AppDatabase;
import app.error.ApiErrorBase;
import app.scorecard2.ScoreSyncTask;
import app.util3.ProviderUriBuilder;

public final class ShotTrackingSync {

    private final Context context;
    /**
     * All three queries (round, score, shots) use this resolver; the context itself is only passed
     * on to ScoreSyncTask.
     */
    private final ContentResolver resolver;

    public ShotTrackingSync(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Uploads one tracked round (save_tracked_round) from the sync thread. Nothing is sent while
     * the round or its score's server id is missing.
     */
    public void sync(String authToken, long roundId) throws ApiErrorBase {
        // A missing round comes back as null, and buildRoundJson turns that into a null payload,
        // so the getScoreId call below is reached only with a loaded round.
        ScoreCard round = loadRound(roundId);
        JSONObject data = toJson(round);
        if (data == null) {
            return;
        }
        // The round's local score id goes to the task alongside the payload, while the payload
        // itself carries the server-side scoreId.
        new ScoreSyncTask(context, data, round.getScoreId()).executeSync(authToken);
    }

    /**
     * Преобразует раунд гольфа в формат JSON.
     *
     * @param scoreCard Раунд гольфа
     * @return Раунд гольфа в формате JSON
     */
    public JSONObject toJson(ScoreCard scoreCard) {
        return buildRoundJson(scoreCard);
    }

    /**
     * Загружает и возвращает раунд гольфа из базы данных.
     *
     * @param roundId Идентификатор раунда гольфа
     * @return Раунд гольфа
     */
    public ScoreCard loadRound(long roundId) {
        // Only the first matching row is read; when no row matches, null is returned and
        // buildRoundJson reports that the round cannot be loaded.
        Cursor cursor = resolver.query(
            ProviderUriBuilder.buildTableUri("shot_tracking_round"),
            null, "_id=?", new String[]{
                Long.toString(roundId)
            }, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new ScoreCard(cursor);
        } finally {
            // The cursor is closed on the empty path, on the found path and if the ScoreCard
            // constructor throws.
            cursor.close();
        }
    }

    /**
     * Преобразует раунд гольфа в формат JSON.
     *
     * @param scoreCard Раунд гольфа
     * @return Раунд гольфа в формате JSON
     */
    private JSONObject buildRoundJson(ScoreCard scoreCard) {
        if (scoreCard == null) {
            Log.w("ShotTrackingSync", "Cannot load shot tracking round");
            return null;
        }

        // Получить серверный идентификатор scoreId; -1 означает, что очки
        // еще не были отправлены на сервер.
        long scoreId = fetchServerScoreId(scoreCard.getScoreId());
        if (scoreId == -1) {
            Log.w("ShotTrackingSync", "Score was not sent to server. Need sync score first.");
            return null;
        }

        // Shots are linked by the round's own row id (getId), not by its score or score card id.
        List<Shot> shots = loadShots(scoreCard.getId());

        JSONObject roundJson = new JSONObject();
        try {
            roundJson.put("courseVersionId", scoreCard.getCourseVersionId());
            roundJson.put("golferId", scoreCard.getGolferId());
            roundJson.put("scoreCardId", scoreCard.getScoreCardId());
            roundJson.put("scoreId", scoreId);

            JSONArray holesJson = new JSONArray();
            // The array is attached before it is filled; the object holds the same array, so holes
            // put into it later still appear in the payload.
            roundJson.put("Holes", holesJson);

            // Only holes 1 through 18 are sent, and holes without shots are left out, so a round
            // with shots on 9 holes yields a Holes array of 9 entries.
            for (int h = 1; h < 19; h++) {
                List<Shot> shotsOnHole = filterShotsByHole(shots, h);
                if (shotsOnHole.size() > 0) {
                    holesJson.put(buildHoleJson(shotsOnHole, h));
                }
            }
        }
        catch (JSONException ex) {
            // On a JSONException the trace is printed and the partly built object is still
            // returned and uploaded.
            ex.printStackTrace();
        }
        return roundJson;
    }

    /**
     * Извлекает из списка удары, выполненные на заданной лунке.
     *
     * @param shots Все удары раунда
     * @param hole  Номер лунки, чьи удары надо вернуть
     * @return Удары на лунке
     */
    private static List<Shot> filterShotsByHole(List<Shot> shots, int hole) {
        // The input order is kept, so each hole's list stays in shot_number order; buildHoleJson
        // depends on that to pair each shot with the one after it.
        List<Shot> filtered = new ArrayList<>();
        for (Shot shot : shots) {
            if (shot.getHoleNumber() == hole) {
                filtered.add(shot);
            }
        }
        return filtered;
    }

    /**
     * Загружает и возвращает из базы данных все удары раунда гольфа.
     *
     * @param scoreCardId Идентификатор раунда гольфа
     * @return Список ударов раунда гольфа
     */
    private List<Shot> loadShots(long scoreCardId) {
        ArrayList<Shot> result = new ArrayList<>();
        String selection = "shot_tracking_round_id = ? ";
        String[] selectionArgs = new String[] {
            Long.toString(scoreCardId)
        };
        // Sorting by hole and then by shot number gives the order that filterShotsByHole keeps and
        // that buildHoleJson pairs on.
        String orderBy = "hole_number , shot_number";

        Cursor cursor = resolver.query(
            ProviderUriBuilder.buildTableUri("shot_tracking_shots"),
            null, selection, selectionArgs, orderBy);

        try {
            // A round with no shots gives an empty list, and the payload then has an empty Holes
            // array.
            if (cursor.moveToFirst()) {
                do {
                    result.add(new Shot(cursor));
                } while (cursor.moveToNext());
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Queries the single score item by local id and returns its server_id column, or -1 when no
     * score row exists.
     */
    private long fetchServerScoreId(long scoreId) {
        Uri uri = ProviderUriBuilder.buildItemUri("score", scoreId);
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return -1;
            }
            return AppDatabase.getLong(cursor, "server_id");
        } finally {
            cursor.close();
        }
    }

    /**
     * Each shot is paired with the next shot on the same hole, which supplies the end point, end
     * time, end club and end RFID. The last shot is paired with itself. For shots 1, 2, 3 the
     * pairs are (1,2), (2,3), (3,3). The list is never empty here, because the caller only passes
     * holes that have shots.
     */
    private static JSONObject buildHoleJson(List<Shot> shots, int holeNum) throws JSONException {
        JSONObject holeJson = new JSONObject();
        JSONArray shotsJson = new JSONArray();

        holeJson.put("holeNumber", holeNum);
        holeJson.put("Shots", shotsJson);

        // With one shot, last would be 0 and the loop would not run, so this branch gives the same
        // single self-paired entry as the else branch.
        if (shots.size() == 1) {
            Shot nextShot = shots.get(0);
            shotsJson.put(buildShotJson(nextShot, nextShot));
        } else {
            int last = shots.size() - 1;
            for (int i = 0; i < last; ++i) {
                shotsJson.put(buildShotJson(
                        shots.get(i),
                        shots.get(i + 1)));
            }
            Shot nextShot = shots.get(last);
            shotsJson.put(buildShotJson(nextShot, nextShot));
        }

        return holeJson;
    }

    private static JSONObject buildShotJson(Shot fromShot, Shot toShot) throws JSONException {

        JSONObject shotJson = new JSONObject();

        shotJson.put("shotNumber", fromShot.getShotNumber());
        shotJson.put("clubType", fromShot.getClubType());
        // For the self-paired last shot this is a location's distance to itself.
        shotJson.put("distance", fromShot.getLocation().distanceTo(toShot.getLocation()));
        shotJson.put("startLatitude", fromShot.getLocation().getLatitude());
        shotJson.put("startLongitude", fromShot.getLocation().getLongitude());
        shotJson.put("endLatitude", toShot.getLocation().getLatitude());
        shotJson.put("endLongitude", toShot.getLocation().getLongitude());
        // Both times are divided by 1000 before sending; for the last shot on a hole, start and
        // end come from the same shot and are therefore equal.
        shotJson.put("startTime", fromShot.getShotTime().getTime()/1000);
        shotJson.put("endTime", toShot.getShotTime().getTime()/1000);
        // The penalty flag, penalty count, lie and swing are always sent as fixed false or 0
        // values, whatever the shot holds.
        shotJson.put("isPenaltyShot", false);

        shotJson.put("penaltyStrokeCount", 0);
        shotJson.put("shotLie", 0);
        shotJson.put("shotSwing", 0);
        shotJson.put("shotType", fromShot.getShotType());
        shotJson.put("endClubType", toShot.getClubType());
        shotJson.put("startRFId", fromShot.getRfid());
        shotJson.put("endRFId", toShot.getRfid());
        shotJson.put("autoId", fromShot.getAutoId());

        // The target fields come only from the starting shot.
        shotJson.put("targetLatitude", fromShot.getTargetLocation().getLatitude());
        shotJson.put("targetLongitude", fromShot.getTargetLocation().getLongitude());
        shotJson.put("targetTypeId", fromShot.getTargetTypeId());

        return shotJson;
    }

}
