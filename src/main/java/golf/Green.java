/*
 * Models one hole's green: a centroid position, a scale factor, and lists of outline, zone, pin
 * and grid points expressed as integer offsets around that centroid. convertOffsets turns a
 * point's raw offsets into signed x and y around 127 and into latitude and longitude, using the
 * scale factor and the course header's yards-per-degree values. findFrontIntersection walks the
 * outline polygon to find where the line through the survey center and the pro front crosses an
 * edge, then converts that crossing the same way. The centroid and scale factor must be set before
 * either conversion, since both read them.
 */
package golf;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains information about a particular hole's green.
 */
public final class Green extends OffsetRecord {
    private boolean populated = false;
    private double centroidLatitude;
    private double centroidLongitude;
    private int frontOfGreenRotation;
    private int scaleFactor;
    private byte dualGreenCode;
    private GreenPoint surveyCenter;
    private GreenPoint proFront;
    private Target front;
    private Target back;
    private GreenPoint centerPoint;
    private List<GreenPoint> points = new ArrayList<>();
    private List<GreenPoint> zones = new ArrayList<>();
    private List<GreenPoint> pins = new ArrayList<>();
    private List<GreenPoint> grids = new ArrayList<>();

    public Green(long offset) {
        super(offset);
    }

    /**
     * Applies the same scaling as convertOffsets but uses the x and y already stored on the point,
     * and changes it in place. Example: scaleFactor 200 gives 2.0, so x 10 with 100 yards per
     * longitude adds 10 / 2 / 100 = 0.05 to the centroid longitude.
     */
    private GreenPoint toGeoPoint(GreenPoint gp, CourseHeader ch) {
        final double scaleInMeters = (double) scaleFactor / 100.0;
        gp.setLongitude(centroidLongitude + (gp.getX() / scaleInMeters / ch.getYardsPerLongitude()));
        gp.setLatitude(centroidLatitude + (gp.getY() / scaleInMeters / ch.getYardsPerLatitude()));
        return gp;
    }

    /**
     * Plain Euclidean distance, in whatever units the two points share.
     */
    public static float distance(PointF x, PointF y) {
        return (float) Math.sqrt((x.x - y.x) * (x.x - y.x) + (x.y - y.y) * (x.y - y.y));
    }

    /**
     * Intersects segment A-B with the line through C and D; returns the point
     * only when it lies on A-B past A (up to and including B), otherwise null.
     */
    private static PointF intersect(float Ax, float Ay,
                                    float Bx, float By,
                                    float Cx, float Cy,
                                    float Dx, float Dy) {

        float cdX = Dx - Cx;
        float cdY = Dy - Cy;
        float abX = Bx - Ax;
        float abY = By - Ay;

        //  Position of the intersection point along line A-B.
        double ABpos = ((double) cdX * (Ay - Cy) - (Ax - Cx) * cdY) / (cdY * abX - cdX * abY);

        // Excluding 0 skips a crossing exactly at A. That crossing is found instead as B of the
        // previous edge, whose range includes 1.
        if (ABpos > 0.0 && ABpos <= 1.0)
            return new PointF((float) (Ax + abX * ABpos), (float) (Ay + abY * ABpos));
        else
            return null;
    }

    public void convertOffsets(GreenPoint gp, CourseHeader ch) {
        // Raw offsets are centred on 127, so 127 maps to 0. offsetX 137 gives dx 10, and because y
        // is negated, offsetY 117 gives dy 10.
        final int dx = (gp.getOffsetX() - 127);
        final int dy = -(gp.getOffsetY() - 127);
        final double scaleInMeters = (double) scaleFactor / 100.0;
        gp.setLongitude(centroidLongitude + (dx / scaleInMeters / ch.getYardsPerLongitude()));
        gp.setLatitude(centroidLatitude + (dy / scaleInMeters / ch.getYardsPerLatitude()));

        // Overwrites the point's x and y with the signed offsets. findFrontIntersection later
        // reads these as polygon and center coordinates, so points must pass through here before
        // that call.
        gp.setX(dx);
        gp.setY(dy);

    }

    public GreenPoint findFrontIntersection(CourseHeader courseHeader) {
        // Returns null when there is no pro front. surveyCenter is read without a check, so it
        // must be set whenever proFront is.
        if (proFront == null)
            return null;

        PointF bruteCenter = new PointF(proFront.getX(), proFront.getY());
        PointF intersectCenter = new PointF(surveyCenter.getX(), surveyCenter.getY());

        // Keeps the crossing farthest from the pro front. Because the search starts from 0 and
        // uses a strict greater-than, a crossing exactly on the pro front is never chosen, and
        // among equal distances the first edge found wins.
        double largestDistance = 0;
        PointF p = null;
        for (int i = 0; i < points.size(); i++) {
            //get the edge of the polygon from this points and next to
            // the next points
            int a_x = points.get(i).getX();
            int a_y = points.get(i).getY();

            // The last vertex pairs with the first to close the polygon. With one point, the edge
            // collapses and intersect returns null. With no points, the loop never runs and the
            // method returns null.
            int b_x = i == points.size() - 1 ? points.get(0).getX() : points.get(i + 1).getX();
            int b_y = i == points.size() - 1 ? points.get(0).getY() : points.get(i + 1).getY();

            //segment from the intersection center ot the brute force center
            int c_x = (int) intersectCenter.x;
            int c_y = (int) intersectCenter.y;

            int d_x = (int) bruteCenter.x;
            int d_y = (int) bruteCenter.y;

            PointF pp = intersect(a_x, a_y, b_x, b_y, c_x, c_y, d_x, d_y);

            if (pp != null) {

                double newLargestDistance = distance(pp, bruteCenter);
                if (newLargestDistance > largestDistance) {
                    p = pp;
                    largestDistance = newLargestDistance;
                }
            }
        }

        if (p == null)
            return null;

        // The int casts drop the fractional part of the crossing before toGeoPoint derives its
        // latitude and longitude.
        GreenPoint gp = new GreenPoint(0, 0);
        gp.setX( (int) p.x);
        gp.setY((int)p.y);

        return toGeoPoint(gp, courseHeader);
    }

    public Target getFront() {
        return front;
    }

    public Target getBack() {
        return back;
    }

    public GreenPoint getCenterPoint() {
        return centerPoint;
    }

    public List<GreenPoint> getGrids() {
        return grids;
    }

    public List<GreenPoint> getPins() {
        return pins;
    }

    public List<GreenPoint> getPoints() {
        return points;
    }

    public GreenPoint getProFront() {
        return proFront;
    }

    public GreenPoint getSurveyCenter() {
        return surveyCenter;
    }

    public List<GreenPoint> getZones() {
        return zones;
    }

    public void setBack(Target back) {
        this.back = back;
    }

    public void setFront(Target front) {
        this.front = front;
    }

    public void setCenterPoint(GreenPoint centerPoint) {
        this.centerPoint = centerPoint;
    }

    /**
     * Until this is set to true, toString prints only empty braces, whatever the fields hold.
     */
    public void setPopulated(boolean populated) {
        this.populated = populated;
    }

    /**
     * Both conversions add their scaled offsets to these values. Note that the argument order is
     * latitude, then longitude.
     */
    public void setCentroid(double centroidLatitude, double centroidLongitude) {
        this.centroidLatitude = centroidLatitude;
        this.centroidLongitude = centroidLongitude;
    }

    public void setDualGreenCode(byte dualGreenCode) {
        this.dualGreenCode = dualGreenCode;
    }

    public void setFrontOfGreenRotation(int frontOfGreenRotation) {
        this.frontOfGreenRotation = frontOfGreenRotation;
    }

    public void setProFront(GreenPoint proFront) {
        this.proFront = proFront;
    }

    public void setSurveyCenter(GreenPoint surveyCenter) {
        this.surveyCenter = surveyCenter;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach this green. The getters
     * return the internal list itself, so edits made through them do.
     */
    public void setGrids(List<GreenPoint> grids) {
        this.grids = new ArrayList<>(grids);
    }

    public void setPins(List<GreenPoint> pins) {
        this.pins = new ArrayList<>(pins);
    }

    public void setPoints(List<GreenPoint> points) {
        this.points = new ArrayList<>(points);
    }

    public void setScaleFactor(int scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setZones(List<GreenPoint> zones) {
        this.zones = new ArrayList<>(zones);
    }

    @Override
    public String toString() {
        if (!populated) {
            return "Green: {\n}";
        }

        return "Green: { CentroidLatitude=" + centroidLatitude + ", "
                + "\nCentroidLongitude=" + centroidLongitude + ", "
                + "\nFrontOfGreenRotation=" + frontOfGreenRotation + ", "
                + "\nScaleFactor=" + scaleFactor + ", "
                + "\nDualGreenCode=" + dualGreenCode + ", "
                + "\nSurveyCenter=" + surveyCenter + ", "
                + "\nProFront=" + proFront + ", "
                + "\nFront=" + front + ", "
                + "\nBack=" + back + ", "
                + "\nPoint Count =" + points.size() + ", Points:" + points.toString() + ", "
                + "\nZone Count =" + zones.size() + ", Zones:" + zones.toString() + ", "
                + "\nPin Count =" + pins.size() + ", Pins:" + pins.toString() + ", "
                + "\nGrid Count =" + grids.size() + ", Grids:" + grids.toString()
                + "\n}";
    }
}
