/*
 * Decides when to ask for the next hole from GPS fixes alone, using delayed Handler messages as
 * timers. Each fix updates the distance to the current green centre. Staying within 50 m arms a
 * two-minute close-to-green timer, and entering or leaving the green zone arms ten-second on-green
 * and off-green timers. An advance is requested when the hole calculator has reported the next
 * hole for ten seconds without change, or when a close-to-green wait ends with the player outside
 * the green zone. setHole must come before onLocation, and stop cancels all five timer messages.
 */
package app.round2;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.course.HoleCalculator;
import app.model.LocationFix;
import app.round.HoleLayout;
import app.util3.GeoUtils;
import golf.Course;

import com.google.android.gms.maps.model.LatLng;

class HoleAdvanceByGps implements HoleAdvanceStrategy {
    HoleAdvanceByGps(Course course) {
        holeCalculator = new HoleCalculator(course);
    }

    private Location location;
    private int calculatedHole;
    private boolean calculatedIsNext;
    private HoleAdvanceListener listener;
    /**
     * Created with no Looper argument, so messages run on the thread that builds this object, and
     * that thread needs a looper.
     */
    private final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Halfway point: after 120 s near the green, the hole is recalculated. If the
                // result is the next hole, a 10 s confirmation (4567) starts. In every case the
                // final 120 s wait (4321) is queued.
                case 1234:
                    log("half time for hole timeout");
                    calculateHole();
                    log("calculated hole index =" + calculatedHole);
                    calculatedIsNext = calculatedHole == holeIndex + 1;
                    if (calculatedIsNext) {
                        log("calculated hole index is next hole");
                        log("start timeout for calculated hole index and start calculate hole index for each location");
                        sendEmptyMessageDelayed(4567, 10000);
                    } else {
                        log("calculated hole index is NOT next hole - don't start timer for calc hole index");
                    }
                    sendEmptyMessageDelayed(4321, 120000);
                    break;
                // Ten seconds inside the zone marks the player as on the green and cancels the
                // close-to-green, on-green and off-green timers.
                case 2345:
                    log("user on green timeout!!");
                    stopCloseToGreenTimer();
                    stopOnGreenTimer();
                    stopOffGreenTimer();
                    onGreen = true;
                    break;
                // Ten seconds after leaving the green, a further 20 s wait goes through 4321.
                // While 4321 is pending, startCloseToGreenTimer does not start another timer.
                case 3456:
                    log("user off green timeout!!");
                    log("start wait for 20 seconds before advance");
                    sendEmptyMessageDelayed(4321, 20000);
                    break;
                // Advances only if the last fix is still outside the green zone. For example, with
                // a radius of 25, a distance of 40 advances and a distance of 20 does nothing.
                case 4321:
                    log("user close to green timeout!!");
                    if (DistanceToCenter > GreenZoneRadius) {
                        log("DistanceToCenter > GreenZoneRadius - do advanceNextHole");

                        advanceNextHole();
                    } else {
                        log("DistanceToCenter < GreenZoneRadius - do nothing");
                    }
                    break;
                // Reached only if no fix during the 10 s changed the calculated hole; otherwise
                // onLocation removes 4567.
                case 4567:
                    log("calculated hole did not change during timeout!!");
                    stopCloseToGreenTimer();
                    advanceNextHole();
                    break;
            }
        }
    };
    private boolean onGreen = false;

    /**
     * Requests the hole number after the current one; the listener's result is ignored here.
     */
    private void advanceNextHole() {
        log("advanceNextHole");
        if (listener != null) {
            listener.onAdvanceRequested(holeIndex + 1);
        }
    }

    /**
     * Metres from the latest fix to the green centre. The 4321 timer reads it when it fires, so it
     * reflects the newest fix.
     */
    private double DistanceToCenter;
    private int GreenZoneRadius;

    private void calculateHole() {
        calculatedHole = holeCalculator.findHoleIndex(location, holeIndex);
    }

    private void log(String s) {
        Log.v("!!! HoleAdvanceByGps", s);
    }

    /**
     * Hole number taken from setHole; the calculator and advanceNextHole both work from it.
     */
    private int holeIndex;
    private HoleCalculator holeCalculator;
    private LatLng holeLocation;

    @Override
    public void onLocation(LocationFix locationFix) {
        location = locationFix.toLocation();
        DistanceToCenter = GeoUtils.distanceMetersRaw(holeLocation, GeoUtils.toLatLng(locationFix.toLocation()));
        log("handleUserMovement  DistanceToCenter=" + DistanceToCenter);

        // While a confirmation is pending, any fix whose result differs from the halfway-point
        // result cancels it.
        if (calculatedIsNext) {
            log("start calc hole index");
            int calc = holeCalculator.findHoleIndex(location, holeIndex);
            log("calculated hole: " + calc);
            if (calc != calculatedHole) {
                log("calculated hole index changed. stop timer for calculated hole and stop calculate hole index");
                calculatedIsNext = false;
                timerHandler.removeMessages(4567);
            }
        }

        // Calling this on every fix is harmless, because the timer starts only when neither
        // close-to-green message is pending.
        if (DistanceToCenter < 50) {
            startCloseToGreenTimer();
        }

        // The radius is inclusive, so a fix exactly on it counts as on the green.
        if (DistanceToCenter <= GreenZoneRadius) {
            stopOffGreenTimer();
            startOnGreenTimer();
        } else {
            stopOnGreenTimer();
            startOffGreenTimer();
        }
    }

    @Override
    public void setHole(HoleLayout hole) {
        log("changeHole to #" + hole.getHoleNumber());
        holeLocation = hole.getGreenCenter();
        holeIndex = hole.getHoleNumber();
        // The radius is the rounded green-center-to-flag distance in metres (as DistanceToCenter)
        // plus 10, or 200 when there is no flag. A rounded distance of 15 gives 25.
        GreenZoneRadius = hole.getFlag() == null ? 200 : GeoUtils.distanceRoundedPoints(holeLocation, hole.getFlag(), true) + 10;
        // Clears the previous hole's timers and pending confirmation. onGreen keeps its value.
        stop();
    }

    @Override
    public void setListener(HoleAdvanceListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {
        log("stop");
        stopCloseToGreenTimer();
        stopOnGreenTimer();
        stopOffGreenTimer();
        // The 4567 confirmation is not covered by the three stop helpers, so it is removed here.
        timerHandler.removeMessages(4567);
        calculatedIsNext = false;
    }

    private void startCloseToGreenTimer() {
        if (timerHandler.hasMessages(1234) || timerHandler.hasMessages(4321)) {
            log("already wait for UserCloseToGreen");
        } else {
            log("start timer for UserCloseToGreen");
            timerHandler.sendEmptyMessageDelayed(1234, 120000);
        }
    }

    /**
     * Leaving the green matters only after the 2345 timer set onGreen. Clearing onGreen at once
     * stops a second exit from re-arming the timer before the player re-enters.
     */
    private void startOffGreenTimer() {
        if (timerHandler.hasMessages(3456)) {
            log("already has timer for UserOffGreen");
        } else if (!onGreen) {
            return;
        } else {
            log("start timer for UserOffGreen");
            onGreen = false;
            timerHandler.sendEmptyMessageDelayed(3456, 10000);
        }
    }

    /**
     * No new on-green timer starts while one is pending or while the player is already marked on
     * the green.
     */
    private void startOnGreenTimer() {
        if (timerHandler.hasMessages(2345)) {
            log("already has timer for UserOnGreen");
        } else if (onGreen) {
            log("user already has onGreen flag");
        } else {
            log("start timer for UserOnGreen");
            timerHandler.sendEmptyMessageDelayed(2345, 10000);
        }
    }


    private void stopCloseToGreenTimer() {
        if (timerHandler.hasMessages(1234) || timerHandler.hasMessages(4321)) {
            log("stop timer for UserCloseToGreen");
            timerHandler.removeMessages(1234);
            timerHandler.removeMessages(4321);
        }
    }

    private void stopOffGreenTimer() {
        if (timerHandler.hasMessages(3456)) {
            log("stop timer for UserOffGreen");
            timerHandler.removeMessages(3456);
        }
    }

    private void stopOnGreenTimer() {
        if (timerHandler.hasMessages(2345)) {
            log("stop timer for UserOnGreen");
            timerHandler.removeMessages(2345);
        }
    }
}
