/*
 * Robolectric tests that drive the notes screen of a finished round and check what ends up in the
 * score row's note column. Each test opens the notes screen from the round details screen, then
 * adds, edits or deletes notes through the note dialog and the selection's Delete action. Notes
 * are stored in one string, joined by ";#;". The first test also passes the result back to the
 * details screen, runs the score sync and checks the server's copy. The type helper must follow a
 * step that opens the dialog, and pressDelete must follow a long press that starts a selection.
 */
package com.valrelio.mobile.core.app.score.additionals.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.accounts.Account;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.android.internal.view.menu.ActionMenuItemView;
import com.valrelio.mobile.core.app.score.RoundDetailsActivity;
import com.valrelio.mobile.core.app.score.RoundDetailsTest;
import com.valrelio.mobile.core.app.score.ShadowPackageMonitor;
import com.valrelio.skycaddie.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import app.util3.ProviderUriBuilder;
import harness.AppHarness;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPackageMonitor.class)
public class NotesActivityTest {

    /**
     * Clicks the notes view and takes the activity started for result, whose request code must be
     * 4. It builds NotesActivity from that intent, then waits up to 10000 ms until the grid has an
     * adapter, so callers can read and click cells at once.
     */
    private static NotesActivity openNotes(RoundDetailsActivity details) {
        details.findViewById(R.id.view_score_notes).performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(4, started.requestCode);
        final NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, started.intent).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notes.grid.getAdapter() != null;
            }
        }, 10000);
        return notes;
    }

    /** Types into the note dialog that is showing and presses Save. */
    private static void type(Activity activity, String text) {
        // Pending fragment transactions are run first so that the dialog just requested is showing
        // before getLatestDialog picks it.
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.note_text);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the save posted before the caller reads the
        // provider.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(GridView grid, int position) {
        // Passes a null view and uses the position as the id, so the grid's item click listener
        // gets the same number twice.
        grid.performItemClick(null, position, position);
    }

    /**
     * Returns the note and sync_state columns of one score as strings; the note is null when the
     * column is null.
     */
    private static String[] scoreRow(long scoreId) {
        Cursor c = AppHarness.context().getContentResolver().query(ProviderUriBuilder.buildItemUri("score", scoreId),
                new String[]{"note", "sync_state"}, null, null, null);
        try {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        } finally {
            c.close();
        }
    }

    /** Presses the Delete action of the selection's action bar. */
    private static void pressDelete(Activity activity) {
        // The decor is measured and laid out at 720 by 1280 so that the action bar's menu item
        // views exist and can be found.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        View delete = find(decor, R.id.mi_delete);
        assertTrue(delete != null);
        delete.performClick();
    }

    /**
     * Searches the view tree depth first and returns the first ActionMenuItemView whose menu item
     * id matches, or null.
     */
    private static View find(View view, int itemId) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addEditAndDeleteNotesOfARound() throws Exception {
        long scoreId = RoundDetailsTest.finishedRound("golfer", new JSONObject());
        RoundDetailsActivity details = RoundDetailsTest.open(scoreId, false);
        NotesActivity notes = openNotes(details);
        GridView grid = notes.grid;

        // With no notes the empty view starts the first note. The last cell is then the add cell,
        // so clicking count minus one adds "Water on 6". Clicking cell 0 edits the first note,
        // which leaves "Four-putt on 4;#;Water on 6".
        notes.findViewById(android.R.id.empty).performClick();
        type(notes, "Three-putt on 4");
        click(grid, grid.getAdapter().getCount() - 1);
        type(notes, "Water on 6");
        click(grid, 0);
        type(notes, "Four-putt on 4");
        assertEquals("Four-putt on 4;#;Water on 6", scoreRow(scoreId)[0]);
        assertEquals("0", scoreRow(scoreId)[1]);

        // A long press on cell 0 selects the first note, so Delete leaves only "Water on 6".
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        pressDelete(notes);
        assertEquals("Water on 6", scoreRow(scoreId)[0]);
        assertEquals(627, shadowOf(notes).getResultCode());

        // Back on the details screen the result asks for the score sync, which sends the note up.
        details.getFragmentManager().findFragmentById(R.id.content).onActivityResult(4, 627, null);
        // The fragment's onActivityResult with request 4 and result 627 requests a sync whose
        // extras name "score", and RoundDetailsTest.sync then sends that sync to the harness
        // server.
        assertEquals("score", ShadowContentResolver.getStatus(new Account("golfer", AppHarness.ACCOUNT_TYPE),
                "com.valrelio.mobile.AppProvider").syncExtras.getString("sync_content"));
        RoundDetailsTest.sync("golfer", "score");
        int user = AppHarness.server().getState().findUserId("golfer");
        JSONObject onServer = null;
        // The loop keeps the last score the server lists for the user.
        for (JSONObject s : AppHarness.server().getState().scores(user)) {
            onServer = s;
        }
        assertEquals("Water on 6", onServer.getString("note"));
    }

    @Test
    public void notesAreSplitOnTheSeparatorAndNoneIsStoredAsNull() throws Exception {
        // The trailing separator yields no empty note: "Windy;#;Fast greens;#;" gives two notes
        // plus the add cell, 3 cells in all.
        long scoreId = RoundDetailsTest.finishedRound("golfer", new JSONObject().put("note", "Windy;#;Fast greens;#;"));
        NotesActivity notes = openNotes(RoundDetailsTest.open(scoreId, false));
        // Two notes and the add cell.
        assertEquals(3, notes.grid.getAdapter().getCount());
        assertEquals("Fast greens", notes.grid.getAdapter().getItem(1).toString());

        // The long press selects Windy and the click adds Fast greens to the selection, so
        // deleting both stores a null note and shows the empty view.
        notes.grid.getOnItemLongClickListener().onItemLongClick(notes.grid, null, 0, 0);
        click(notes.grid, 1);
        pressDelete(notes);
        assertNull(scoreRow(scoreId)[0]);
        assertEquals(View.VISIBLE, notes.findViewById(android.R.id.empty).getVisibility());

        // A lone separator gives no notes, and the grid then has no cells at all, not even the add
        // cell.
        long lone = RoundDetailsTest.finishedRound("golfer", new JSONObject().put("note", ";#;"));
        NotesActivity none = openNotes(RoundDetailsTest.open(lone, false));
        assertEquals(0, none.grid.getAdapter().getCount());
    }
}
