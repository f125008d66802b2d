/*
 * Reads and writes shot-tracking rounds and shots through the content provider, using table URIs
 * from ProviderUriBuilder. Shots are selected by shot_tracking_round_id and hole_number, and a
 * hole is replaced by calling deleteHoleShots and then insertShot for each shot, as the tracker
 * does. Round rows are found by score_id and created with insertRound, which writes the new row id
 * back onto the ScoreCard.
 */
package app.shot;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.core.entities.ScoreCard;
import com.valrelio.mobile.core.entities.Shot;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles data persistence for shot records on the course both manually entered and those
 * automatically detected
 */
public class ShotDatabase {
    private final Context context;

    public ShotDatabase(Context context) {
        this.context=context;
    }

    public void deleteHoleShots(long roundId, int holeNumber) {
        Uri uri = ProviderUriBuilder.buildTableUri("shot_tracking_shots");
        context.getContentResolver().delete(uri,
                "shot_tracking_round_id = ? AND " +
                "hole_number = ? ",
                new String[]{Long.toString(roundId), Integer.toString(holeNumber)});
    }

    public void deleteRoundShots(long roundId) {
        Uri shotUri = ProviderUriBuilder.buildTableUri("shot_tracking_shots");
        context.getContentResolver().delete(shotUri, "shot_tracking_round_id = ?",
                new String[] {Long.toString(roundId)});
    }

    /**
     * Sorts the round's shots by hole_number descending and reads the first row, giving the
     * highest hole; a round with no shots gives 1. Example: shots on holes 2, 5 and 3 give 5.
     */
    public int getMaxHole(long roundId) {
        String[] selectionArgs = {Long.toString(roundId)};
        Uri shotUri = ProviderUriBuilder.buildTableUri("shot_tracking_shots");

        Cursor maxToHole = context.getContentResolver().query(shotUri, null,
                "shot_tracking_round_id = ? ",
                selectionArgs, "hole_number DESC");

        try {
            if (!maxToHole.moveToFirst()) {
                return 1;
            } else {
                return maxToHole.getInt(maxToHole
                        .getColumnIndex("hole_number"));
            }
        } finally {
            maxToHole.close();
        }
    }

    /**
     * Returns null when no round row has this score id; otherwise only the first matching row
     * becomes a ScoreCard.
     */
    public ScoreCard getRoundByScore(long scoreId) {
        Uri roundUri = ProviderUriBuilder
                .buildTableUri("shot_tracking_round");
        Cursor cursor = context.getContentResolver().query(roundUri, null,
                "score_id=?", new String[]{Long.toString(scoreId)}, null);

        try {
            if (!cursor.moveToFirst()) {
                return null;
            } else {
                return new ScoreCard(cursor);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The first argument is matched against shot_tracking_round_id. Rows come back ordered by
     * shot_number, and an empty result gives an empty list rather than null.
     */
    public List<Shot> getShotsForHole(long scoreId, int holeNumber) {
        ArrayList<Shot> shots = new ArrayList<>();
        String[] selectionArgs = {Long.toString(scoreId),
                Integer.toString(holeNumber)};
        Uri shotUri = ProviderUriBuilder
                .buildTableUri("shot_tracking_shots");
        Cursor shotCursor = context.getContentResolver().query(shotUri, null,
                "shot_tracking_round_id = ? AND "
                        + "hole_number = ? ",
                selectionArgs, "shot_number");

        try {
            if (shotCursor.moveToFirst()) {
                do {
                    Shot shot = new Shot(shotCursor);
                    shots.add(shot);
                } while (shotCursor.moveToNext());
            }

            return shots;
        } finally {
            shotCursor.close();
        }
    }

    /**
     * The URI returned by the provider must end in the numeric row id. A non-numeric segment makes
     * parseLong throw, and an id of zero or less throws RuntimeException before the round gets an
     * id.
     */
    public void insertRound(ScoreCard round) {
        Uri roundUri = ProviderUriBuilder.buildTableUri("shot_tracking_round");
        Uri uri = context.getContentResolver().insert(roundUri, round.toContentValues());
        long roundId = Long.parseLong(uri.getLastPathSegment());

        if(roundId > 0) {
            round.setId(roundId);
        } else {
            throw new RuntimeException("Error start shot tracking round");
        }
    }

    /**
     * The round id is stamped onto the passed Shot before inserting, so the caller's object is
     * changed as well.
     */
    public void insertShot(long roundId, Shot shot) {
        Uri shotUri = ProviderUriBuilder.buildTableUri("shot_tracking_shots");
        shot.setRoundId(roundId);
        context.getContentResolver().insert(shotUri, shot.toContentValues());
    }
}
