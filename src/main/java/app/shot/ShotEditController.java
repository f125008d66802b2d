/*
 * Opens the add, edit and delete dialogs for shots on behalf of a fragment and turns their results
 * into tracker calls. Each dialog targets the fragment with one of the request codes, so the
 * fragment must forward its onActivityResult here. What a result needs on return is stored before
 * the dialog is shown: pendingLocation and pendingHole for adds, and selectedShot for edits.
 */
package app.shot;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import activity.BaseFragment;
import app.braderia.CroweMapFragment;
import app.braderia.EditShotDialog;
import app.round2.HoleSelectionDrawer;
import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.Shot;

import java.util.Date;

public class ShotEditController {
    /**
     * These request codes tell apart the dialog results that come back through the fragment's
     * onActivityResult.
     */
    private static final int REQUEST_ADD_CLUB = 257;
    private static final int REQUEST_EDIT_SHOT = 258;
    private static final int REQUEST_ADD_SHOT = 259;
    private static final int REQUEST_DELETE = 260;

    private final BaseFragment fragment;
    private final ShotRoundTracker tracker;
    private DeleteShotDialog deleteDialog = new DeleteShotDialog();
    private Location pendingLocation;
    private int pendingHole;
    private Shot selectedShot;

    public ShotEditController(BaseFragment fragment, ShotRoundTracker tracker) {
        this.fragment = fragment;
        this.tracker = tracker;
    }

    /**
     * Nothing is shown when the fragment is not resumed or is being removed or detached, so a call
     * at that moment also never produces a result. allowMove is passed for all three dialog flags.
     */
    private void showEditDialog(int clubId, int resultId, boolean allowMove) {
        // don't try to show dialog if not initialized properly
        if(fragment.isResumed() && !fragment.isRemoving() && !fragment.isDetached()) {
            EditShotDialog newFragment = EditShotDialog.newInstance(clubId, allowMove,
                    allowMove, allowMove);
            newFragment.setTargetFragment(fragment, resultId);
            newFragment.show(fragment.getFragmentManager(), "edit_shot");
        }
    }

    /**
     * Returns the chosen club id only for an OK result of the add-club dialog opened by
     * showAddDialog; any other request or result gives -1.
     */
    public int parseEditResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_CLUB
                && resultCode == Activity.RESULT_OK) {
            return EditShotDialog.getClubId(data.getExtras());
        }

        return -1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DELETE) {
            if (resultCode == Activity.RESULT_OK) {
                tracker.setLocation(null);
            }
        } else if (requestCode == REQUEST_ADD_SHOT) {
            if (resultCode == Activity.RESULT_OK) {
                // The new shot gets an empty swing log id and the current time. pendingHole holds
                // the pos passed to startAddShot, where -1 means append.
                tracker.addShot(EditShotDialog.getClubId(data.getExtras()), "", new Date(),
                        pendingLocation, pendingHole);
            }
        } else if (requestCode == REQUEST_EDIT_SHOT) {
            if (resultCode == Activity.RESULT_OK) {
                // findShot maps selectedShot to the instance in the tracker's current list, which
                // can be a different object after a reload. It may return null, which updateShot
                // ignores.
                Shot shot = tracker.findShot(selectedShot);
                int clubId = EditShotDialog.getClubId(data.getExtras());

                // an unchanged club is passed on as 0
                if(clubId == selectedShot.getClubType())
                    clubId = 0;
                tracker.updateShot(shot, clubId);
            } else if(resultCode == 819) {
                Shot shot = tracker.findShot(selectedShot);
                tracker.removeShot(shot);
            } else if(resultCode == 1092) {
                ((CroweMapFragment) fragment).pickHole(selectedShot.getLocation(), new HoleSelectionDrawer.HoleChangeListener() {
                    @Override
                    public void onHoleChanged(Hole hole) {
                        Shot shot = tracker.findShot(selectedShot);
                        tracker.reinsertShot(shot, hole.getIndex());
                    }
                });
            }
        }
    }

    public void showAddDialog() {
        showEditDialog(0, REQUEST_ADD_CLUB, false);
    }

    void showEditShot(Shot shot) {
        selectedShot = shot;
        showEditDialog(shot.getClubType(), REQUEST_EDIT_SHOT, true);
    }

    void showDeleteConfirm() {
        deleteDialog.setTargetFragment(fragment, REQUEST_DELETE);
        deleteDialog.show(fragment.getFragmentManager(), "confirmDelete");
    }

    void startAddShot(Location loc, int pos) {
        pendingLocation = loc;
        pendingHole = pos;
        showEditDialog(0, REQUEST_ADD_SHOT, false);
    }
}
