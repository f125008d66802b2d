/*
 * Builds the label column. A gray tee-name row is followed by uppercase labels whose white and
 * gray backgrounds match the tinted distance and par rows of the hole pages. Each hook adds labels
 * in the same order that HoleRowsSection adds its data rows.
 */
package scorecard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

public class StatsHeaderSection extends ScorecardSection {

    private final LayoutInflater inflater;
    private final int grayColor;
    private final int whiteColor;

    private String teeName;
    private double rating;
    private int slope;

    public StatsHeaderSection(Context context, ViewGroup parent,
                              String teeName, double rating, int slope) {

        super(context, parent, R.layout.col_scorecard_stat_types_names);

        this.teeName = teeName;
        this.rating = rating;
        this.slope = slope;

        inflater = LayoutInflater.from(context);
        grayColor = context.getResources().getColor(R.color.gray);
        whiteColor = context.getResources().getColor(android.R.color.white);
    }

    private void addTeeNameRow() {
        ViewGroup container = getContainer();
        // The row is inflated against the container to get its layout params and then added by
        // hand, because attachToRoot is false.
        View header = inflater.inflate(R.layout.row_scorecard_tee_name_rating_slope, container, false);
        ((TextView)header.findViewById(R.id.tee_name)).setText(teeName);
        header.setBackgroundColor(grayColor);
        container.addView(header);
    }

    private void addStatRow(int innerTextId, int bgColor) {
        ViewGroup container = getContainer();
        TextView name = (TextView)inflater.inflate(R.layout.row_scorecard_stat_type_name, container, false);
        name.setText(innerTextId);
        name.setBackgroundColor(bgColor);
        container.addView(name);
    }

    @Override
    protected void addHeaderRows() {
        addTeeNameRow();
        addStatRow(R.string.handicap_uppercase, whiteColor);
        addStatRow(R.string.par_uppercase, grayColor);
        addStatRow(R.string.score_uppercase, whiteColor);
    }

    @Override
    protected void addSecondaryRows() {
        addStatRow(R.string.fairway_uppercase, whiteColor);
    }

    @Override
    protected void addStatRows(long statTypeId, boolean putt) {
        // Only stat types 3, 5 and 6 get a label. Any other id returns without adding a row, so
        // the initial 0 is never used.
        int textId = 0;
        switch ((int)statTypeId) {
            case 3:
                textId = R.string.putts_uppercase;
                break;
            case 5:
                textId = R.string.sand_shots_uppercase;
                break;
            case 6:
                textId = R.string.penalty_strokes_uppercase;
                break;
            default:
                return;
        }
        addStatRow(textId, whiteColor);
    }
}
