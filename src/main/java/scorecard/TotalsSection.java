/*
 * Builds the totals column for all 18 holes, one cell per row in the order that build calls the
 * hooks. The header cells hold the summed hole distances, a blank cell for handicap, the summed
 * pars and the summed stat type 1 scores. Every later row gets a blank white cell. Values are read
 * again from the StatsLoader each time a total is computed.
 */
package scorecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.HoleCollection;
import com.valrelio.skycaddie.R;

import app.round.StatsLoader;

public class TotalsSection extends ScorecardSection {

    private StatsLoader round;
    private final LayoutInflater inflater;
    private final int grayColor;
    private final int whiteColor;

    public TotalsSection(Context context, ViewGroup parent, StatsLoader round) {

        super(context, parent, R.layout.col_scorecard_totals);

        this.round = round;

        inflater = LayoutInflater.from(context);
        grayColor = context.getResources().getColor(R.color.gray);
        whiteColor = context.getResources().getColor(android.R.color.white);
    }

    private void addTotalCell(String text, int color) {
        ViewGroup container = getContainer();
        TextView total = (TextView)inflater.inflate(R.layout.cell_scorecard_total, container, false);
        total.setText(text);
        total.setBackgroundColor(color);
        container.addView(total);
    }

    /**
     * Returns each hole's distance, which fills the first totals cell. A missing hole counts as 0.
     */
    private final ScoreExtractor parExtractor = new ScoreExtractor() {
        @Override
        public int extract(Hole hole) {
            return hole == null ? 0 : hole.getDistance();
        }
    };

    /**
     * Returns each hole's par, which fills the third totals cell.
     */
    private final ScoreExtractor strokesExtractor = new ScoreExtractor() {
        @Override
        public int extract(Hole hole) {
            return hole == null ? 0 : hole.getPar();
        }
    };

    /**
     * Walks hole numbers 1 to 18 and adds only positive values. For example, pars of 4, 3 and 5
     * with fifteen missing holes total 12.
     */
    private String totalFor(ScoreExtractor extractor) {
        int total = 0;
        HoleCollection scorecard = round.getRoundEntity();
        for (int i = 1; i <= 18; i++) {
            Hole hole = scorecard.getHole(i);
            int score = extractor.extract(hole);
            if (score > 0) {
                total += score;
            }
        }
        return Integer.toString(total);
    }

    private String statTotal(long statTypeId) {
        int total = 0;
        int[] stats = round.getScoresByStat().get((int)statTypeId);
        // The stat array is indexed from 0 to 17, and zero entries for unplayed holes are skipped.
        for (int i = 0; i < 18; i++) {
            int score = stats[i];
            if (score > 0) {
                total += score;
            }
        }
        return Integer.toString(total);
    }

    @Override
    protected void addHeaderRows() {
        addTotalCell(totalFor(parExtractor), grayColor);
        // This blank cell lines up with the handicap row, which has no total.
        addTotalCell("", whiteColor);
        addTotalCell(totalFor(strokesExtractor), grayColor);
        // Stat type 1: scores
        addTotalCell(statTotal(1L), whiteColor);
    }

    @Override
    protected void addSecondaryRows() {
        addTotalCell("", whiteColor);
    }

    @Override
    protected void addStatRows(long statTypeId, boolean putt) {
        // Each stat row gets an empty cell whatever its type, which keeps the column in step with
        // the other sections.
        addTotalCell("", whiteColor);
    }

    interface ScoreExtractor {
        int extract(Hole hole);
    }

}
