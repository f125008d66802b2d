/*
 * Flattens a course into one entry per hole target, each holding the hole number and a Location
 * built from the target's coordinates, so callers can measure the distance from a position to
 * every target.
 */
package holes;

import android.location.Location;

import golf.Course;
import golf.Hole;
import golf.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * One target point of a course hole, with the hole's number (1-based). A hole has one entry per
 * target.
 */
public class HoleInfo {

    private final int holeNumber;
    private final Location location;

    HoleInfo(int holeNumber, double latitude, double longitude) {
        this.holeNumber = holeNumber;
        // The provider name is only a label; only latitude and longitude are set.
        location = new Location("hole");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
    }

    public static List<HoleInfo> forCourse(Course course) {
        List<HoleInfo> result = new ArrayList<>();
        List<Hole> holes = course.getHoles();
        for (int i = 0; i < holes.size(); i++) {
            // Hole numbers come from the list index, so a null hole is skipped but still uses up
            // its number: with holes [A, null, B], B's targets get 3.
            if (holes.get(i) == null) continue;
            for (Target target : holes.get(i).getTargets()) {
                result.add(new HoleInfo(i + 1, target.getLatitude(), target.getLongitude()));
            }
        }
        return result;
    }

    public int getHoleNumber() {
        return holeNumber;
    }

    /**
     * Distance in metres.
     */
    public float distanceTo(Location other) {
        return location.distanceTo(other);
    }
}
