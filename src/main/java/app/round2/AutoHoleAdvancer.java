/*
 * Decides, for each location fix, how the end of a hole is detected: either from GPS movement
 * around the green, or from the hole number in course fixes sent by a paired device. Both
 * strategies report through one shared listener. When the map fragment is interactive, that
 * listener shows a hole-finished dialog and records the requested hole for getHoleIndex. The index
 * strategy is created on the first qualifying fix and then kept. changeHole should run before
 * locations arrive, because the GPS strategy needs the green centre and the index strategy copies
 * currentHole when it is created.
 */
package app.round2;

import android.app.FragmentManager;
import android.util.Log;

import app.bluetooth.ui.DeviceSettings;
import app.dialog.score.HoleFinishedDialog;
import app.location.LocationProvider;
import app.braderia.CroweMapFragment;
import app.model.CourseLocationFix;
import app.model.LocationFix;
import app.round.HoleLayout;
import golf.Course;

public class AutoHoleAdvancer {

    private final CroweMapFragment fragment;

    private HoleAdvanceStrategy activeAdvance;
    private HoleAdvanceStrategy gpsAdvance;
    private HoleAdvanceStrategy indexAdvance;

    private final byte holeCount;
    private HoleLayout currentHole;
    /**
     * Hole requested by the last accepted advance; it stays 0 until one is accepted.
     */
    private int holeIndex;
    private final boolean indexSupported;

    private HoleFinishedDialog advanceDialog;

    /**
     * Shared by both strategies. The boolean returned tells the index strategy whether the request
     * was handled, and that strategy records the hole as pending only on true.
     */
    private HoleAdvanceListener advanceListener = new HoleAdvanceListener() {
        @Override
        public boolean onAdvanceRequested(int hole) {
            log("advanceHole to " + hole);
            return advanceToHole(hole);
        }

        @Override
        public void onDismissRequested() {
            log("stauy on hole - dismiss dialog");
            if (advanceDialog != null) {
                advanceDialog.dismiss();
                advanceDialog = null;
            }
        }
    };


    public AutoHoleAdvancer(CroweMapFragment fragment, Course course) {
        this.fragment = fragment;
        // Evaluated once. Index-based advancing needs a stored device address and a device type
        // whose course type is WITH_COURSE.
        indexSupported = DeviceSettings.hasDeviceAddress(fragment.getActivity()) && DeviceSettings.readDeviceType(fragment.getActivity()).courseType() == LocationProvider.CourseType.WITH_COURSE;
        gpsAdvance = new HoleAdvanceByGps(course);
        gpsAdvance.setListener(advanceListener);
        activeAdvance = gpsAdvance;
        holeCount = (byte) course.getHoles().size();
    }

    public static void log(String message) {
        Log.v("!!! AutoHoleAdvance", message);
    }

    private boolean advanceToHole(int hole) {
        String message;
        // When the fragment is not interactive, nothing is recorded and false is returned, so the
        // index strategy asks again on a later fix.
        if (fragment != null && fragment.isInteractive()) {
            holeIndex = (byte) hole;

            log("before show advance dialog try find dialog");
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            String tag = HoleFinishedDialog.TAG;
            // A dialog already on screen is left as is; only holeIndex changes, so the latest
            // request wins.
            if (childFragmentManager.findFragmentByTag(tag) == null) {
                advanceDialog = HoleFinishedDialog.newInstance(currentHole.getHoleNumber());
                advanceDialog.show(fragment.getChildFragmentManager(), tag);
                message = "displayed dialog for advance to next hole";
            } else {
                message = "dialog already shown - we just updated hole index for advance";
            }
            log(message);
            return true;
        } else {
            log("fragment is paused/stopped or sync in progress. Don't show dialog");
            return false;
        }
    }

    public void changeHole(HoleLayout hole) {
        log("changeHole");
        currentHole = hole;
        // Only the active strategy hears of the change.
        activeAdvance.setHole(hole);
    }

    public void stop() {
        activeAdvance.stop();
    }

    public void handleLocation(LocationFix locationFix) {
        if (indexSupported && (locationFix instanceof CourseLocationFix)) {
            log("use auto hole advance by hole index");
            if (indexAdvance == null) {
                indexAdvance = new HoleAdvanceByIndex(holeCount);
                indexAdvance.setListener(advanceListener);
                indexAdvance.setHole(currentHole);
            }

            activeAdvance = indexAdvance;
            // GPS timers are cancelled so they cannot request an advance while index mode is in
            // use.
            gpsAdvance.stop();
        } else {
            log("use auto hole advance by gps");
            activeAdvance = gpsAdvance;
        }
        activeAdvance.onLocation(locationFix);
    }

    public int getHoleIndex() {
        return holeIndex;
    }

}
