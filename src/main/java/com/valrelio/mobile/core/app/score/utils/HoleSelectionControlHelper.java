/*
 * Builds hole navigation for a scoring screen: a toggle text in a custom action bar view shows the
 * current hole, and a grid in the end drawer lists the group's holes. Drawer clicks, goToHole and
 * goToNextHole lead to selectHole, which stores the hole, refreshes the toggle text and notifies
 * the listener if one is set, while setCurrentHole changes the hole without notifying. In the
 * constructor, views are bound and the custom view is installed before the toggle and drawer are
 * wired. currentHole is set before the first text update.
 */
package com.valrelio.mobile.core.app.score.utils;

import android.app.ActionBar;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.michaelflisar.messagebar.messages.TextMessage;
import com.valrelio.mobile.core.app.base.BaseActivityWithDrawer;
import com.valrelio.mobile.core.app.score.adapters.HolesDrawerAdapter;
import com.valrelio.mobile.core.entities.HoleDescription;
import com.valrelio.mobile.core.entities.HoleDescriptionGroup;
import com.valrelio.skycaddie.R;

import java.util.HashSet;

public class HoleSelectionControlHelper {

    final BaseActivityWithDrawer activity;
    @Bind(R.id.hole_selection_drawer)
    GridView mEndDrawer;
    HoleDescription currentHole;
    /**
     * Raw set of hole indexes marked in the drawer; clearSelection sets it back to null.
     */
    HashSet selectedHoles;

    private TextView toggleView;
    private HoleSelectionListener listener;
    private HoleDescriptionGroup holeDescriptionGroup;

    public HoleSelectionControlHelper(BaseActivityWithDrawer activity,
                                      HoleDescriptionGroup holeDescriptionGroup,
                                      HoleDescription currentHole) {

        if (activity == null) throw new NullPointerException("activity");
        if (holeDescriptionGroup == null) throw new NullPointerException("holeDescriptionGroup");

        this.activity = activity;
        ButterKnife.bind(this, this.activity);

        activity.getActionBar().setDisplayShowTitleEnabled(false);
        activity.getActionBar().setDisplayShowHomeEnabled(true);
        activity.getActionBar().setDisplayShowCustomEnabled(true);
        activity.getActionBar().setCustomView(
                activity.getLayoutInflater().inflate(R.layout.part_ab_hole_selector, null),
                new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        this.holeDescriptionGroup = holeDescriptionGroup;
        // A null currentHole falls back to the group's first hole, so updateToggleText below and
        // the navigation methods start from that hole.
        this.currentHole = currentHole == null ? holeDescriptionGroup.getFirstHole() : currentHole;
        bindToggle();
        bindDrawer();
        this.updateToggleText();


    }

    /**
     * Null holes are ignored, so a failed lookup leaves the current hole unchanged and the
     * listener is not called.
     */
    final void selectHole(HoleDescription hole) {
        if (hole != null) {
            currentHole = hole;
            updateToggleText();
            if (listener != null)
                listener.onHoleSelected(hole);
        }
    }

    private void bindToggle() {


        toggleView = (TextView) activity.getActionBar().getCustomView()
                .findViewById(R.id.hole_selection_toggle);

        toggleView.setOnClickListener(new HoleToggleClickListener(this));
    }

    private void bindDrawer() {
        HolesDrawerAdapter adapter = new HolesDrawerAdapter(activity,
                holeDescriptionGroup.getHoles());
        mEndDrawer.setAdapter(adapter);


        mEndDrawer.setOnItemClickListener(new HoleDrawerItemClickListener(this, adapter));


    }


    private void updateToggleText() {
        toggleView.setText(currentHole.getDisplayName());
    }

    public HoleDescription getCurrentHole() {
        return currentHole;
    }

    public void goToHole(int hole) {

        // Example: on hole 4, goToHole(5) goes through goToNextHole; if hole 4 is the last hole,
        // that path shows the no-more-holes message instead of falling back to the first hole.
        if (currentHole.getHoleIndex() + 1 == hole) {
            goToNextHole();
            return;
        } else if (holeDescriptionGroup.getHole(hole) == null) {
            selectHole(holeDescriptionGroup.getFirstHole());
        } else {
            selectHole(holeDescriptionGroup.getHole(hole));
        }
    }

    public void setListener(HoleSelectionListener listener) {
        this.listener = listener;
    }

    public void setCurrentHole(HoleDescription currentHole) {
        this.currentHole = currentHole;
        updateToggleText();
    }

    public void setSelectedHoles(HashSet selectedHoles) {
        this.selectedHoles = selectedHoles;
        HolesDrawerAdapter adapter =
                (HolesDrawerAdapter) mEndDrawer.getAdapter();
        // The current hole's index is removed from the caller's own set before the adapter gets
        // it, so the current hole does not appear as selected.
        selectedHoles.remove(currentHole.getHoleIndex());
        adapter.setSelectedHoles(selectedHoles);
        activity.getDrawerLayout().e(Gravity.END);
    }

    public void goToNextHole() {
        if (!isLastHole()) {
            selectHole(holeDescriptionGroup.getHole(currentHole.getHoleIndex() + 1));
        } else {
            new TextMessage(activity.getString(R.string.score_done_no_more_holes))
                    .a(new com.michaelflisar.messagebar.a_2(activity));

        }
    }

    /**
     * Returns -1 when there is no next hole, otherwise the current index plus one, e.g. 7 when on
     * hole 6.
     */
    public int getNextHoleNumber() {

        return isLastHole() ? (-1) : currentHole.getHoleIndex() + 1;
    }

    public boolean isLastHole() {
        // Relies on HoleDescription.equals, which compares every stored field, not just the index.
        return holeDescriptionGroup.getLastHole().equals(currentHole);
    }

    public boolean isFirstHole() {
        return holeDescriptionGroup.getFirstHole().equals(currentHole);
    }

    public void clearSelection() {
        ((HolesDrawerAdapter) mEndDrawer.getAdapter()).setSelectedHoles(null);
        selectedHoles = null;
    }
}
