package app.course;

import android.location.Location;

import golf.Course;
import holes.HoleInfo;

import java.util.List;

/**
 * Finds the hole the player is at: the one with a target nearest to the location.
 */
public class HoleCalculator {

    private final List<HoleInfo> holePoints;

    public HoleCalculator(Course course) {
        holePoints = HoleInfo.forCourse(course);
    }

    /**
     * Returns the number (1-based) of the hole with the nearest target; the current hole keeps a
     * tie, and is returned when the course has no targets.
     */
    public int findHoleIndex(Location location, int currentHole) {
        int nearestHole = currentHole;
        float nearest = Float.MAX_VALUE;
        for (HoleInfo info : holePoints) {
            float distance = info.distanceTo(location);
            if (distance < nearest || (distance == nearest && info.getHoleNumber() == currentHole)) {
                nearest = distance;
                nearestHole = info.getHoleNumber();
            }
        }
        return nearestHole;
    }
}
