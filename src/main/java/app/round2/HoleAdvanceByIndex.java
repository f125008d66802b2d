package app.round2;

import android.util.Log;

import app.model.CourseLocationFix;
import app.model.LocationFix;
import app.round.HoleLayout;

/**
 * Follows the hole number reported in CourseLocationFix. It keeps at most one pending hole that
 * was accepted by the listener but not yet applied through setHole.
 */
public class HoleAdvanceByIndex implements HoleAdvanceStrategy {
    private final int holeCount;
    private HoleAdvanceListener listener;

    public HoleAdvanceByIndex(int holeCount) {
        this.holeCount = holeCount;
    }

    private int currentHole;
    private int pendingHole = -1;

    @Override
    public void onLocation(LocationFix locationFix) {
        if (!(locationFix instanceof CourseLocationFix)) {
            return;
        }
        CourseLocationFix loc = (CourseLocationFix) locationFix;
        // Numbers below 1 and numbers above holeCount are ignored.
        if (loc.holeNumber >= 1 && loc.holeNumber <= holeCount) {
            if (pendingHole == -1) {
                if (currentHole == loc.holeNumber) {
                    return;
                }
                log("device hole index != current");
                log("moved from current " + currentHole + " to " + loc.holeNumber);
                // A report one below the app's hole is ignored rather than moving back.
                if (loc.holeNumber == currentHole - 1) {
                    // if hole number on app is one more than watch - do not advance back
                    log("if hole number on app is one more than watch - do not advance back");
                    return;
                }
                advanceToHole(loc.holeNumber);
            } else if (currentHole == loc.holeNumber) {
                // we did advance before but now we returns back to current
                log("we did advance before but now we returns back to current");
                // The device is back on the app's hole while an advance is pending, so the pending
                // hole is dropped and the dialog is dismissed.
                pendingHole = -1;
                if (listener != null) {
                    listener.onDismissRequested();
                }
            } else if (pendingHole == loc.holeNumber) {
                return;
            } else {
                // we did advance before but now we change hole index again
                log("we did advance before but now we change hole index again");
                log("moved from " + pendingHole + " to " + loc.holeNumber);
                if (loc.holeNumber == currentHole - 1) {
                    // if hole number on app is one more than watch - do not advance back
                    log("if hole number on app is one more than watch - do not advance back");
                    return;
                }
                advanceToHole(loc.holeNumber);
            }
        }
    }

    private void advanceToHole(int hole) {
        if (listener != null) {
            // pendingHole changes only when the listener accepts. On false, the next fix with the
            // same number retries.
            if (listener.onAdvanceRequested(hole)) {
                log("after moved from " + pendingHole + " to " + hole);
                pendingHole = hole;
            } else {
                // when can be this case?
                log("can not change hole index to new. stay on current hole");
            }
        }
    }

    private void log(String message) {
        Log.v("!!! HoleAdvanceByIndex", message);
    }

    @Override
    public void setHole(HoleLayout hole) {
        // pendingHole is not reset here. After moving to the pending hole, the next fix with that
        // number takes the dismiss branch and clears it.
        currentHole = hole.getHoleNumber();
        log("changeHole to #" + currentHole);
    }

    @Override
    public void setListener(HoleAdvanceListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        // do nothing
    }
}
