/*
 * Drives hole selection for a round: a grid of holes in the end-side drawer and a toggle in the
 * action bar's custom view that shows the current hole's index text and opens or closes that
 * drawer. Taps on the grid and the goTo methods change the current hole through applyHole, which
 * refreshes the toggle text and notifies the listener. highlightHoles limits which holes a tap may
 * pick and opens the drawer, and clearHighlights lifts that limit. setCurrentHole changes the hole
 * quietly, without notifying the listener.
 */
package app.round2;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.HoleCollection;
import com.valrelio.skycaddie.R;

import activity.DrawerActivity;
import app.dispatch.ActionListener;
import app.request.SimpleParcelableRequest;
import app.scorecard.HoleSelectionAdapter;

import java.util.HashSet;

public class HoleSelectionDrawer {
    private final DrawerActivity activity;
    private HoleCollection holeGroup;
    private HoleChangeListener listener;
    private Hole currentHole;
    /**
     * Null means any hole may be tapped; otherwise only holes whose getIndex value is in this set
     * are accepted.
     */
    private HashSet<Integer> allowedHoles;
    GridView holeGrid;
    private TextView toggleView;

    public interface HoleChangeListener {
        //called when the current hole changes
        void onHoleChanged(Hole hole);
    }

    public HoleSelectionDrawer(DrawerActivity activity, HoleCollection holeDescriptionGroup, Hole currentHole) {
        if (activity == null) throw new NullPointerException("activity");
        if (holeDescriptionGroup == null) throw new NullPointerException("holeDescriptionGroup");

        this.activity = activity;
        this.holeGrid = (GridView)activity.findViewById(R.id.hole_selection_drawer);
        this.holeGroup = holeDescriptionGroup;
        // Falls back to the group's first hole so the title and the index arithmetic below always
        // have a hole to work with.
        this.currentHole = currentHole == null ? holeDescriptionGroup.getFirstHole() : currentHole;

        // setupToggle must run before updateTitle, because updateTitle writes to toggleView, which
        // setupToggle assigns.
        setupToggle();
        setupGrid();
        updateTitle();
    }

    /**
     * Ignores a null hole; otherwise sets it as current, refreshes the toggle text and notifies
     * the listener, if one is set.
     */
    private void applyHole(Hole hole) {
        if (hole == null) return;

        currentHole = hole;
        updateTitle();

        if (listener != null) {
            listener.onHoleChanged(hole);
        }
    }

    private void setupGrid() {
        final HoleSelectionAdapter adapter = new HoleSelectionAdapter(activity, this.holeGroup.getHoles());
        holeGrid.setAdapter(adapter);
        holeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Hole hole = adapter.getItem(position);
                // A refused hole shows a toast and leaves the drawer open, so the user can pick
                // another highlighted hole.
                if (allowedHoles != null && !allowedHoles.contains(hole.getIndex())) {
                    Toast.makeText(activity, "The shot can't be moved to this hole.", Toast.LENGTH_LONG).show();
                }
                else {
                    // Reference comparison: tapping the hole that is already current only closes
                    // the drawer, with no listener call.
                    if (hole != currentHole) {
                        applyHole(hole);
                    }

                    activity.getDrawerLayout().closeDrawer(Gravity.END);
                }
            }
        });
    }

    private void setupToggle() {
        View titleView = activity.getActionBar().getCustomView();
        toggleView = (TextView) titleView.findViewById(R.id.hole_selection_toggle);

        //hide the plain title text while the hole toggle is shown
        titleView.findViewById(R.id.mytext).setVisibility(View.GONE);

        toggleView.setVisibility(View.VISIBLE);
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = activity.getDrawerLayout();
                if (drawer.isDrawerOpen(Gravity.END)) {
                    drawer.closeDrawer(Gravity.END);
                } else {
                    // The start drawer is closed first, so only one side drawer is open at a time.
                    if (drawer.isDrawerOpen(Gravity.START)) {
                        drawer.closeDrawer(Gravity.START);
                    }

                    drawer.openDrawer(Gravity.END);
                }
            }
        });
    }

    private void updateTitle() {
        toggleView.setText(currentHole.getIndexText());
    }

    public void clearHighlights() {
        HoleSelectionAdapter adapter = (HoleSelectionAdapter) holeGrid.getAdapter();
        adapter.setSelectedHoles(null);

        this.allowedHoles = null;
    }

    public void highlightHoles(HashSet<Integer> holeNumbers) {
        this.allowedHoles = holeNumbers;

        HoleSelectionAdapter adapter = (HoleSelectionAdapter) holeGrid.getAdapter();
        // This removes the current hole from the caller's set, and the same set object is kept as
        // allowedHoles, so grid taps on the current hole are also refused until clearHighlights.
        holeNumbers.remove(currentHole.getIndex());
        adapter.setSelectedHoles(holeNumbers);
        activity.getDrawerLayout().openDrawer(Gravity.END);
    }

    public Hole getCurrentHole() {
        return currentHole;
    }

    public int nextHoleNumber() {
        // Returns -1 at the last hole; otherwise the current index plus one, e.g. index 4 gives 5.
        return isLastHole() ? -1 : currentHole.getIndex() + 1;
    }

    public boolean isFirstHole() {
        return holeGroup.getFirstHole().equals(currentHole);
    }

    public boolean isLastHole() {
        return holeGroup.getLastHole().equals(currentHole);
    }

    /**
     * Unlike applyHole, this makes no listener call and has no null check; hole must not be null,
     * because updateTitle reads its index text.
     */
    public void setCurrentHole(Hole hole) {
        currentHole = hole;
        updateTitle();
    }

    public void setListener(HoleChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A request for the hole right after the current one goes through goToNextHole, so it gets the
     * last-hole handling (current 18, request 19 shows the message). Any other number is looked up
     * directly, and an unknown number falls back to the first hole.
     */
    public void goToHole(int holeNumber) {
        if (currentHole.getIndex() + 1 == holeNumber)
            goToNextHole();
        else {
            Hole hole = holeGroup.getHole(holeNumber);
            applyHole(hole == null ? holeGroup.getFirstHole() : hole);
        }
    }

    public void goToNextHole() {
        if (isLastHole()) {
            // At the last hole, a request built from the no-more-holes string is handed to an
            // ActionListener, and the current hole stays as it is.
            new SimpleParcelableRequest(activity.getString(R.string.score_done_no_more_holes)).accept(new ActionListener(activity));
            return;
        }

        Hole hole = holeGroup.getHole(currentHole.getIndex() + 1);
        applyHole(hole);
    }
}
