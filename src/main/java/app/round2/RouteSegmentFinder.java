/*
 * Finds where a line segment crosses a hole's route on screen. loadRoute projects the route points
 * of one hole to screen coordinates and closes them into a loop. findNearestIntersection then
 * tests the given segment against each edge of that loop and returns the hits nearest to and
 * furthest from the first end point. Until loadRoute has run, the point list is empty and both
 * results are null.
 */
package app.round2;

import android.graphics.PointF;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import golf.Course;
import golf.GreenPoint;
import map.overlay.MapController;

import java.util.ArrayList;
import java.util.List;

public final class RouteSegmentFinder {
    private Course course;
    private List<PointF> points = new ArrayList<>();
    private MapController.PointConverter projection;

    public RouteSegmentFinder(Course course, MapController.PointConverter projection) {
        this.course = course;
        this.projection = projection;
    }

    private double distance(PointF a, PointF b) {
        return Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    /**
     * Solves for t, the fraction along the route edge (start points) where it meets the line
     * through the end points. For example, the edge (0,0)-(10,0) and the segment (5,-5)-(5,5) give
     * a numerator of 50 and a denominator of 100, so t is 0.5 and the hit is (5,0). Only t is
     * range-checked, so a hit anywhere on that line is accepted.
     */
    private PointF segmentIntersection(float startX1, float startY1, float startX2, float startY2,
                                       float endX1, float endY1, float endX2, float endY2) {
        float ax = startX2 - startX1;
        float ay = startY2 - startY1;
        float bx = endX2 - endX1;
        float by = endY2 - endY1;
        double collisionPercentage = ((double) bx * (startY1 - endY1) - (startX1 - endX1) * by) / (by * ax - bx * ay);
        // Parallel lines give a zero denominator, so t is infinite or NaN and fails this test. t
        // of 0 is excluded and 1 included, so a crossing exactly at a shared vertex is counted for
        // one edge only.
        if (collisionPercentage > 0 && collisionPercentage <= 1)
            return new PointF((float) (startX1 + ax * collisionPercentage), (float) (startY1 + ay * collisionPercentage));
        else
            return null;
    }

    /** Returns the route's intersections with the given segment that lie closest to and furthest from endPoint1 */
    public Pair<PointF, PointF> findNearestIntersection(PointF endPoint1, PointF endPoint2) {
        // With no hits, both results stay null; with one hit, both are the same point.
        double closestFromP1 = Double.MAX_VALUE;
        double furthestFromP1 = 0;
        PointF closestPoint = null;
        PointF furthestPoint = null;
        // Walks each consecutive pair of points, including the closing edge back to the first
        // point that loadRoute appends.
        for (int i = 0; i < points.size() - 1; i++) {
            PointF intersection = segmentIntersection(
                    points.get(i).x, points.get(i).y,
                    points.get(i + 1).x, points.get(i + 1).y,
                    endPoint1.x, endPoint1.y,
                    endPoint2.x, endPoint2.y);
            if (intersection != null) {
                double intersectDistance = distance(intersection, endPoint1);
                if (intersectDistance < closestFromP1) {
                    closestFromP1 = intersectDistance;
                    closestPoint = intersection;
                }

                if(intersectDistance > furthestFromP1) {
                    furthestFromP1 = intersectDistance;
                    furthestPoint = intersection;
                }
            }
        }
        return new Pair<PointF, PointF>(closestPoint,furthestPoint);
    }

    public void loadRoute(int courseHole) {
        points.clear();
        // courseHole is a position in the course's hole list, not a hole number.
        List<GreenPoint> routePoints = course.getHoles().get(courseHole).getPointVisitor().getPoints();
        for(GreenPoint gPoint : routePoints) {
            LatLng gll = new LatLng(gPoint.getLatitude(), gPoint.getLongitude());
            // The points are kept in screen space, so the end points given to
            // findNearestIntersection must be in that same space.
            points.add(projection.toScreen(gll));
        }

        // close the route by repeating its first point
        if(routePoints.size() > 0) {
            GreenPoint gPoint = routePoints.get(0);
            LatLng gll = new LatLng(gPoint.getLatitude(), gPoint.getLongitude());
            points.add(projection.toScreen(gll));
        }
    }
}
