/*
 * Loads one saved score's per-hole values and pars from the content provider, derives the gross
 * total and the score relative to par, and reads the play date. It then formats these values for
 * display. recordScore adds holes as play goes on.
 */
package app.round;

import android.content.ContentResolver;
import android.database.Cursor;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.preferences.UserSettings;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import app.database.AppDatabase;
import app.util3.ProviderUriBuilder;

public class ScoreCard {
    /**
     * Chooses the men's or women's par column. Only the loading constructor sets it, so a card
     * from create() keeps false.
     */
    boolean male;

    /**
     * Maps hole index to score. A null value marks a hole row that has no score.
     */
    private final HashMap<Integer, Integer> holeScores = new HashMap<>();

    /**
     * total, toPar and netTotal stay null on a card from create(), and also on a loaded score that
     * has no rows. hasTotal reports which case applies.
     */
    private Integer total;

    private Integer toPar;

    private Integer netTotal;

    private boolean loaded = false;

    private String playDate;

    public static ScoreCard create() {
        return new ScoreCard();
    }

    private ScoreCard() {
    }

    public ScoreCard(long localScoreId) {
        if (localScoreId <= 0) {
            throw new IllegalArgumentException("localScoreId <= 0");
        }
        male = UserSettings.getInstance().isMale;
        Cursor cursor = queryDetails(localScoreId);
        try {
            int grossPar = 0;
            // total becomes 0 only when rows exist, so an empty score leaves total and toPar null.
            if (cursor.getCount() > 0) {
                total = 0;
            }
            for (; cursor.moveToNext(); ) {
                int hole = AppDatabase.getInt(cursor, "hole_index");
                int par = AppDatabase.getInt(cursor, male ? "men_par" : "women_par");
                Integer score = AppDatabase.getIntOrNull(cursor, "value");
                holeScores.put(hole, score);
                // Only positive scores count toward the total and par. For example, scores of 4
                // (par 4), 5 (par 3) and null (par 5) give total 9, grossPar 7 and toPar 2.
                if (score != null && score > 0) {
                    total += score;
                    grossPar += par;
                }
            }
            if (total != null) {
                toPar = total - grossPar;
                // netTotal keeps the loaded toPar as the base that recordScore builds on.
                netTotal = toPar;
            }
        } finally {
            cursor.close();
        }
        cursor = queryPlayDate(localScoreId);
        try {
            if (cursor.moveToNext()) {
                playDate = AppDatabase.getFormattedDate(cursor, "play_date", DateFormat.MEDIUM);
            } else {
                playDate = AppDatabase.formatDate(new Date(), DateFormat.MEDIUM);
            }
        } finally {
            cursor.close();
        }
        loaded = true;
    }

    private Cursor queryDetails(long localScoreId) {
        return SkyApp.getInstance().getContentResolver().query(
            ProviderUriBuilder.buildSubItemUri("score", localScoreId, "detail_all_holes"),
            new String[] {
                "score_detail.value as value",
                "score_hole.hole_index as hole_index",
                "score_hole.men_par as men_par",
                "score_hole.women_par as women_par"
            },
            null, null, null);
    }

    /**
     * Closes the cursor and throws unless exactly one score row matches, so callers always get one
     * row.
     */
    private Cursor queryPlayDate(long localScoreId) {
        ContentResolver cr = SkyApp.getInstance().getContentResolver();
        Cursor result = cr.query(ProviderUriBuilder.buildItemUri("score", localScoreId),
            new String[] {"score.play_date AS play_date"}, null, null, null);
        int resultCount = result.getCount();
        if (resultCount != 1) {
            result.close();
            throw new IllegalStateException("Cursor queried for score with id = " + localScoreId + ". "
                + resultCount + " items found instead of 1 expected.");
        }
        return result;
    }

    public String getPlayDate() {
        return playDate;
    }

    /**
     * -3 gives "-3", 0 gives "E" and 2 gives "+2".
     */
    public String formatToPar() {
        if (toPar < 0) {
            return "" + toPar;
        } else if (toPar == 0) {
            return "E";
        } else {
            return "+" + toPar;
        }
    }

    public Integer getHoleScore(int hole) {
        if (holeScores.containsKey(hole)) {
            return holeScores.get(hole);
        }
        return null;
    }

    public String formatTotal() {
        // Returns a single space when there is no total, so the display keeps its width.
        return "" + (total == null ? " " : total);
    }

    public String formatTotalWithToPar() {
        return formatWithToPar(total);
    }

    /**
     * The par part is appended only when toPar is nonzero. A total of 74 with toPar 2 gives "74
     * (+2)", and with toPar 0 gives "74".
     */
    public String formatWithToPar(int total) {
        String result = Integer.toString(total);
        if (toPar != 0) {
            result += " (" + formatToPar() + ")";
        }
        return result;
    }

    /**
     * With a total of 40 and hole 3 scored 5, this returns 35. A hole that is absent or has a null
     * score returns the full total.
     */
    public int getTotalExcludingHole(int hole) {
        if (holeScores.containsKey(hole)) {
            Integer score = holeScores.get(hole);
            if (score != null) {
                return total - score;
            }
        }
        return total;
    }

    public boolean hasTotal() {
        return total != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A score is stored and added to the total only when the hole has none yet, so a second call
     * keeps the first value. toPar is then netTotal + (par - stored score). For example, netTotal
     * 2, par 4 and stored 5 give 1.
     */
    public void recordScore(int hole, int par, int score) {
        if (holeScores.get(hole) == null) {
            holeScores.put(hole, score);
            total += score;
        }
        toPar = netTotal + (par - holeScores.get(hole));
    }
}
