/*
 * Decides whether a 1-based hole number of a course has usable map data: a point visitor, a valid
 * hole view and at least one target.
 */
package app.crowe.store;

import golf.Course;
import golf.Hole;

public final class CourseHoleValidator {

    public static boolean isHoleValid(final Course course, final int holeNumber) {
        if (course==null) { return false; }

        int totalSize = course.getHoles().size();
        if(totalSize == 10 && holeNumber == 10) { return false; }
        if(totalSize == 19 && holeNumber == 19) { return false; }
        // holeNumber must be at least 1 because it indexes holeNumber-1; numbers past the hole
        // count give false.
        return (holeNumber <= course.getHoles().size())?
                hasHoleData(course.getHoles().get(holeNumber-1)):
                false;
    }

    private static boolean hasHoleData(final Hole hole) {
        return hole.getPointVisitor()!=null && hole.getHoleVue()!=null && hole.getHoleVue().isValid() &&
                hole.getTargets()!=null && hole.getTargets().size()!=0;
    }

}
