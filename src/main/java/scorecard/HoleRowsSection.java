/*
 * Fills one nine-hole page of the scorecard from a StatsLoader. Each hook inflates a TableRow and
 * writes one cell per hole, then appends the row to the page container. The header rows hold
 * distance, handicap, par and a score cell colored by its difference from par. These are followed
 * by a fairway icon row and numeric rows for further stat types. The factory methods pick the page
 * layout and the zero-based hole range. Stat arrays are indexed from 0, while the HoleCollection
 * is looked up by hole number from 1.
 */
package scorecard;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.HoleCollection;
import com.valrelio.skycaddie.R;

import app.round.StatsLoader;

public class HoleRowsSection extends ScorecardSection {

    /**
     * Maps each stat type id to an array indexed by zero-based hole, so index 0 holds hole 1.
     */
    private final SparseArray<int[]> stats;
    private final int grayColor;
    private final LayoutInflater inflater;
    private final HoleCollection scorecard;

    /**
     * These bounds form a half-open zero-based range: 0 to 9 for the front nine and 9 to 18 for
     * the back.
     */
    private int startHole;
    private int endHole;
    private boolean showStrokes;

    protected HoleRowsSection(Context context, int layoutRes, int startHole, int endHole, StatsLoader round) {
        super(context, null, layoutRes);
        inflater = LayoutInflater.from(context);
        grayColor = context.getResources().getColor(R.color.gray);

        this.startHole = startHole;
        this.endHole = endHole;
        this.showStrokes = round.usesHandicap();
        this.stats = round.getScoresByStat();
        this.scorecard = round.getRoundEntity();
    }

    public static HoleRowsSection createFrontNine(Context context, StatsLoader round) {
        return new HoleRowsSection(context, R.layout.part_scorecard_page_1_9, 0, 9, round);
    }

    public static HoleRowsSection createBackNine(Context context, StatsLoader round) {
        return new HoleRowsSection(context, R.layout.part_scorecard_page_10_18, 9, 18, round);
    }

    /**
     * diff is strokes minus par, so 3 strokes on a par 5 gives -2 and the eagle color. Any diff
     * below -3 or above 2 gets difference_other.
     */
    private int scoreColorRes(final int diff) {
        switch (diff) {
            case -3:
                return R.color.albatross;
            case -2:
                return R.color.eagle;
            case -1:
                return R.color.birdie;
            case 0:
                return R.color.par;
            case 1:
                return R.color.bogey;
            case 2:
                return R.color.double_bogey;
            default:
                return R.color.difference_other;
        }
    }

    /**
     * Maps a zero-based hole index to its cell in a nine-cell row, so 12 becomes 3 and 0 to 8 stay
     * unchanged.
     */
    private int holeIndexOnPage(int holeNumber) {
        return holeNumber > 8 ? holeNumber - 9 : holeNumber;
    }

    /**
     * Each cell gets its own gray background, which is how the distance and par rows are shaded.
     */
    private void tintRow(TableRow row) {
        final int tintCount = row.getChildCount();
        for (int i = 0; i < tintCount; i++) {
            View child = row.getChildAt(i);
            child.setBackgroundColor(grayColor);
        }
    }

    @Override
    protected void addHeaderRows() {
        // Stat type 1: scores
        final int[] scores = stats.get(1);

        TableRow distances = (TableRow)inflater.inflate(R.layout.row_scorecard_number, null);
        tintRow(distances);

        // The handicap row is neither tinted nor totalled.
        TableRow handicaps = (TableRow)inflater.inflate(R.layout.row_scorecard_number, null);
        TableRow par = (TableRow)inflater.inflate(R.layout.row_scorecard_number, null);
        tintRow(par);
        TableRow score = (TableRow)inflater.inflate(R.layout.row_scorecard_bold_number, null);

        int distanceSum = 0;
        int parSum = 0;
        int scoreSum = 0;

        for (int i = startHole; i < endHole; i++) {
            int indexOnPage = holeIndexOnPage(i);

            TextView distance = (TextView)distances.getChildAt(indexOnPage);
            TextView handicap = (TextView)handicaps.getChildAt(indexOnPage);
            TextView parText = (TextView)par.getChildAt(indexOnPage);
            TextView scoreText = (TextView)score.getChildAt(indexOnPage);

            int holeNum = i + 1;
            // getHole takes the one-based number, while scores[i] below uses the zero-based index.
            Hole entity = scorecard.getHole(holeNum);

            int teeDistance = entity.getDistance();
            distance.setText(Integer.toString(teeDistance));
            distanceSum += teeDistance;

            int holeHandicap = entity.getHandicap();
            handicap.setText(Integer.toString(holeHandicap));

            int teePar = entity.getPar();
            parText.setText(Integer.toString(teePar));
            parSum += teePar;

            final int strokeCount = scores[i];
            final int strokeDiff = strokeCount - teePar;
            // A count of 0 or less leaves the cell blank, uncolored and out of scoreSum. For
            // example, 5 strokes on a par 4 gives diff 1 and the bogey color.
            if (strokeCount > 0) {
                scoreText.setText(Integer.toString(strokeCount));
                int bgResource = scoreColorRes(strokeDiff);
                scoreText.setBackgroundResource(bgResource);
                scoreSum += strokeCount;
            }
        }

        setRowTotal(distances, distanceSum);
        setRowTotal(par, parSum);
        setRowTotal(score, scoreSum);

        ViewGroup container = getContainer();
        container.addView(distances);
        container.addView(handicaps);
        container.addView(par);
        container.addView(score);
    }

    @Override
    protected void addSecondaryRows() {
        // Fairways (stat type 2)
        int[] stats = this.stats.get(2);

        ImageView value;
        TableRow extraStats = (TableRow)inflater.inflate(R.layout.row_scorecard_image, null);
        for (int i = startHole; i < endHole; i++) {
            value = (ImageView)extraStats.getChildAt(holeIndexOnPage(i));

            // Values outside 0 to 3 leave the cell without an image.
            switch (stats[i]) {
                case 0:
                    value.setImageResource(R.drawable.ic_gir_red);
                    break;
                case 1:
                    value.setImageResource(R.drawable.ic_gir_green);
                    break;
                case 2:
                    value.setImageResource(R.drawable.ic_arrow_right);
                    break;
                case 3:
                    value.setImageResource(R.drawable.ic_arrow_left);
                    break;
            }
        }

        getContainer().addView(extraStats);
    }

    @Override
    protected void addStatRows(long statTypeId, boolean putt) {
        int[] stats = this.stats.get((int)statTypeId);
        // A stat type missing from the loader's map throws here instead of failing later on a null
        // array.
        if (stats == null) {
            throw new IllegalArgumentException("StatType " + statTypeId + " was not provided in the constructor.");
        }

        TextView value;
        TableRow statRow = (TableRow)inflater.inflate(R.layout.row_scorecard_number, null);
        for (int i = startHole; i < endHole; i++) {
            value = (TextView)statRow.getChildAt(holeIndexOnPage(i));
            // A positive count is printed. Otherwise putt rows show 0 and all other rows stay
            // blank.
            String strokeCount = stats[i] > 0 ? Integer.toString(stats[i])
                    : putt ? "0" : null;
            value.setText(strokeCount);
        }

        getContainer().addView(statRow);
    }

    protected void setRowTotal(TableRow row, int total) {
        // The total cell follows the nine hole cells
        TextView outTotal = (TextView)row.getChildAt(9);
        outTotal.setText(Integer.toString(total));
    }

}
