/*
 * Loads one golfer's per-hole values for a fixed set of stat types on one score into 18-slot
 * arrays keyed by stat type id. It also builds a HoleCollection for a 9-hole or 18-hole round. The
 * loaded arrays, the collection and the handicap flag are all exposed through getters.
 */
package app.round;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.valrelio.mobile.core.entities.HoleCollection;

import app.database.AppDatabase;
import app.util3.ProviderUriBuilder;
import app.util3.TextFormats;
import app.preferences.AppPreferences;

public class StatsLoader {
    /**
     * These ids are both the query filter and the SparseArray keys. Each one is cast to int when
     * used as a key.
     */
    public static final long[] STAT_TYPE_IDS = {1L, 2L, 4L, 3L, 6L, 5L};

    private final SparseArray<int[]> scoresByStat;
    private final boolean nineHoles;
    private final HoleCollection roundEntity;
    private final boolean useHandicap;

    public StatsLoader(Context context, long localScoreId, String golferUuid, boolean useHandicap, boolean nineHoles) {
        scoresByStat = loadScoresByStat(context, localScoreId, golferUuid);
        boolean uniqueHoleIndex = AppPreferences.isMetric(context);
        this.nineHoles = nineHoles;
        if (nineHoles) {
            roundEntity = new HoleCollection(localScoreId, 9, 10, useHandicap, uniqueHoleIndex);
        } else {
            roundEntity = new HoleCollection(localScoreId, 18, 1, useHandicap, uniqueHoleIndex);
        }
        this.useHandicap = useHandicap;
    }

    /**
     * Every stat starts as 18 entries of -1, so holes without a row read as -1. Each row writes
     * its value into slot hole_index - 1. For example, stat 4 on hole 3 with value 2 sets
     * scores.get(4)[2] = 2. If the same stat and hole appear again, the later row overwrites the
     * earlier one. A hole_index outside 1 to 18 throws ArrayIndexOutOfBoundsException.
     */
    public static SparseArray<int[]> loadScoresByStat(Context context, long localScoreId, String golferUuId) {
        final SparseArray<int[]> scores = new SparseArray<int[]>(STAT_TYPE_IDS.length);
        for (long statType : STAT_TYPE_IDS) {
            scores.put((int) statType, new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        }
        // The IN list is built from the same ids that were pre-filled, so scores.get(statId)
        // always finds an array.
        Cursor cursor = context.getContentResolver().query(
            ProviderUriBuilder.buildSubItemUri("score", localScoreId, "detail"),
            null, "golfer_id=? and stat_type_id IN " + TextFormats.formatLongArray(STAT_TYPE_IDS),
            new String[] {golferUuId}, null);

        try {
            while (cursor.moveToNext()) {
                int statId = AppDatabase.getInt(cursor, "stat_type_id");
                int hole = AppDatabase.getInt(cursor, "hole_index");
                int value = AppDatabase.getInt(cursor, "value");
                scores.get(statId)[hole - 1] = value;
            }
        } finally {
            cursor.close();
        }
        return scores;
    }

    public HoleCollection getRoundEntity() {
        return roundEntity;
    }

    public SparseArray<int[]> getScoresByStat() {
        return scoresByStat;
    }

    public boolean usesHandicap() {
        return useHandicap;
    }
}
