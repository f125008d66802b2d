/*
 * Feeds a four-row in-memory cursor to ClubBagAdapter and flattens each row view into its texts to
 * check the group headers and the learned labels. Cursor rows map one to one onto list rows: four
 * rows give four strings. A header shows inside the row of the first club in its group, not as a
 * row of its own.
 */
package app.club;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import harness.AppHarness;

/**
 * The bag list's rules: a header starts each group of club classes (driver and wood share
 * "Woods", a class without a label of its own is capitalised), and a club is learned only when
 * it carries a non-empty tag.
 */
@RunWith(RobolectricTestRunner.class)
public class ClubBagAdapterTest {

    @Test
    public void groupsByClassAndShowsWhetherATagIsLearned() {
        Context context = AppHarness.context();
        MatrixCursor bag = new MatrixCursor(new String[]{"_id", "name", "class", "tag"});
        // Tags cover the cases non-empty, empty string, null and non-empty again. Only the first
        // and the last give "Learned".
        bag.addRow(new Object[]{1, "Driver", "driver", "04A1B2C3D4E5F6"});
        bag.addRow(new Object[]{2, "3 Wood", "wood", ""});
        bag.addRow(new Object[]{3, "7 Iron", "iron", null});
        // Class "other" has no label of its own, so its header reads "Other".
        bag.addRow(new Object[]{4, "Extra Club 1", "other", "TAG"});
        ClubBagAdapter adapter = new ClubBagAdapter(context, R.layout.row_my_bag, bag,
                new String[]{"name", "tag"}, new int[]{R.id.club_name, R.id.club_learn_status}, 0);
        ListView list = new ListView(context);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        assertEquals("[Woods|Driver|Learned, 3 Wood|Not learned, Irons|7 Iron|Not learned, Other|Extra Club 1|Learned]",
                rows.toString());
    }

    /**
     * Walks the view tree depth first and joins the texts found with "|". A view with empty text
     * adds nothing, so a row with no header text shows only its name and status. Visibility is not
     * checked.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return String.join("|", out);
    }
}
