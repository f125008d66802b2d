/*
 * Holds the map positions of one hole: green center, front and back cuts, target, hazards and
 * other points, plus the 1-based hole number. fromCourseHole builds it from a CourseVersion's hole
 * points and markers. It picks the back cut as the point returned by findClosestLocation, measured
 * from the green center. updatePositionsForMap later replaces the target and front cut with points
 * computed by HoleProjector in the map's screen space. The object travels through a Parcel, and
 * the read order in the Parcel constructor must match writeToParcel field for field.
 */
package com.valrelio.mobile.core.app.score.data;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.mapping.geo.projection.MapProjection;
import com.google.android.gms.maps.model.LatLng;
import com.valrelio.course.model.CourseVersion;
import com.valrelio.course.model.HoleMarkers;
import com.valrelio.course.model.HolePoint;
import com.valrelio.course.model.HoleRecord;
import com.valrelio.mobile.core.app.score.utils.HoleProjector;
import com.valrelio.mobile.core.util.DistanceConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HoleLocation implements Parcelable {
    /**
     * Used by Android to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new HoleLocationCreator();
    private final List hazards;
    private final List otherLocations;
    private final LatLng backCut;
    private final LatLng greenCenter;
    private LatLng frontCut;
    private LatLng targetLocation;
    private int holeNumber;

    /**
     * Reads fields in exactly the order writeToParcel writes them: target, green center, front
     * cut, back cut, hazards, other locations, hole number. Any change on one side must be made on
     * the other.
     */
    HoleLocation(Parcel parcel) {
        ClassLoader loader = LatLng.class.getClassLoader();
        this.targetLocation = parcel.readParcelable(loader);
        this.greenCenter = parcel.readParcelable(loader);
        this.frontCut = parcel.readParcelable(loader);
        this.backCut = parcel.readParcelable(loader);
        this.otherLocations = new ArrayList();
        this.hazards = new ArrayList();
        parcel.readTypedList(this.hazards, LatLng.CREATOR);
        parcel.readTypedList(this.otherLocations, LatLng.CREATOR);
        this.holeNumber = parcel.readInt();
    }

    /**
     * Green center and back cut are required and a missing one throws; front cut and target may be
     * null. holeNumber stays 0 here, so callers set it afterwards, as fromCourseHole does.
     */
    public HoleLocation(LatLng frontCut, LatLng greenCenter, LatLng targetLocation, LatLng backCut, List hazards, List otherLocations) {
        if (greenCenter == null || backCut == null) {
            throw new IllegalStateException("Cursor should return values for greenCenterLocation, backCut");
        }

        this.frontCut = frontCut;
        this.greenCenter = greenCenter;
        this.targetLocation = targetLocation;
        this.backCut = backCut;
        this.otherLocations = otherLocations;
        this.hazards = hazards;
    }

    // Returns the type 61 point farthest from the origin, or else the farthest point of any other type.
    private static LatLng findClosestLocation(HoleRecord holeRecord, LatLng origin) {
        // Both best distances start at -1, so the first point of each kind always replaces them,
        // since distances are not negative. Example: type 61 points at 10 and 25 from the origin
        // plus a type 0 point at 40 give the point at 25. With no type 61 points, the same input
        // gives the point at 40. With no points at all the result is null.
        LatLng closestFrontPail = null;
        LatLng closestBackPail = null;
        double newDistance = -1.0D;
        double frontDistance = -1.0D;

        Iterator itr = holeRecord.getPoints().iterator();
        while (itr.hasNext()) {
            HolePoint point = (HolePoint) itr.next();

            LatLng latLng;
            latLng = new LatLng(point.getLatitude(), point.getLongitude());

            double pailDistance = DistanceConverter.distance(origin, latLng, true);
            if (point.getType() == 61) {
                if (pailDistance > frontDistance) {
                    closestFrontPail = latLng;
                    frontDistance = pailDistance;
                }
            } else if (pailDistance > newDistance) {
                closestBackPail = latLng;
                newDistance = pailDistance;
            }
        }

        return closestFrontPail == null ? closestBackPail : closestFrontPail;
    }

    /**
     * holeNumber is 1-based; hole 1 reads list entry 0.
     */
    public static HoleLocation fromCourseHole(CourseVersion course, int holeNumber) {
        LatLng targetLocation = null;
        LatLng frontCut = null;
        LatLng greenCenterLocation = null;
        List hazardList = new ArrayList();
        List otherList = new ArrayList();

        HoleRecord holeRecord = (HoleRecord) course.getHoles().get(holeNumber - 1);
        // Only a null entry reaches this check; the message shows the 0-based index.
        if (holeRecord == null) {
            throw new IllegalStateException("Can not get Hole " + (holeNumber - 1) + " for course version id=" + course.getInfo().getId());
        }
        HoleMarkers markers = holeRecord.getMarkers();
        Iterator iterator = holeRecord.getPoints().iterator();
        while (iterator.hasNext()) {
            HolePoint point = (HolePoint) iterator.next();
            LatLng location = new LatLng(point.getLatitude(), point.getLongitude());
            // Type 0 is the green center, and if several appear the last one wins. Type 4 points
            // are hazards. Every other type, including 61, goes to otherList.
            if (point.getType() == 0) {
                greenCenterLocation = location;
            } else if (point.getType() == 4) {
                hazardList.add(location);
            } else {
                otherList.add(location);
            }
        }

        // The front cut and target come only from markers. The target falls back from the target
        // point to the aim point. The marker center point is used only when no type 0 point was
        // found.
        if (markers != null) {
            HolePoint frontPoint = markers.getFrontPoint();
            frontCut = null;
            if (frontPoint != null) {
                frontCut = new LatLng(frontPoint.getLatitude(), frontPoint.getLongitude());
            }

            HolePoint targetPoint = markers.getTargetPoint();
            targetLocation = null;
            if (targetPoint != null) {
                targetLocation = new LatLng(targetPoint.getLatitude(), targetPoint.getLongitude());
            }

            if (targetLocation == null && markers.getAimPoint() != null) {
                targetLocation = new LatLng(markers.getAimPoint().getLatitude(), markers.getAimPoint().getLongitude());
            }

            if (greenCenterLocation == null && markers.getCenterPoint() != null) {
                greenCenterLocation = new LatLng(markers.getCenterPoint().getLatitude(), markers.getCenterPoint().getLongitude());
            }
        }

        // The back cut is measured from the green center after the marker fallback has filled it.
        // If the green center or the chosen back cut is still null, the constructor throws.
        HoleLocation holeLocation = new HoleLocation(frontCut, greenCenterLocation, targetLocation, findClosestLocation(holeRecord, greenCenterLocation), hazardList, otherList);
        holeLocation.holeNumber = holeNumber;
        return holeLocation;
    }

    public int getHoleNumber() {
        return this.holeNumber;
    }

    /**
     * Recomputes target and front cut for the given projection; both are cleared first, so either
     * stays null when it cannot be derived. When the hole's markers carry an aim point, that point
     * is the target and only the front cut is projected. Otherwise the back cut is projected from,
     * and the target comes from the first projected point. getHoleNumber must be the hole's real
     * 1-based number, not the default 0.
     */
    public void updatePositionsForMap(MapProjection projection, CourseVersion course) {
        this.targetLocation = null;
        this.frontCut = null;
        HoleProjector holeProjector = new HoleProjector(course, projection);
        holeProjector.setHoleIndex(this.getHoleNumber() - 1);
        PointF pt = projection.toPoint(this.getGreenCenter());

        HoleMarkers markers = (HoleMarkers) ((HoleRecord) course.getHoles().get(this.getHoleNumber() - 1)).getMarkers();
        boolean useBackCut;
        if (markers != null && markers.getAimPoint() != null) {
            useBackCut = false;
        } else {
            useBackCut = true;
        }

        LatLng aimLocation;
        if (useBackCut) {
            aimLocation = this.getBackCut();
        } else {
            aimLocation = new LatLng(markers.getAimPoint().getLatitude(), markers.getAimPoint().getLongitude());
        }

        // The first point is taken as the target and the second as the front cut; both are
        // converted back to LatLng below.
        Pair pair = holeProjector.projectCuts(projection.toPoint(aimLocation), pt);
        if (!useBackCut) {
            this.targetLocation = aimLocation;
        } else if (pair.first != null) {
            this.targetLocation = projection.toLatLng((PointF) pair.first);
        }

        if (pair.second != null) {
            this.frontCut = projection.toLatLng((PointF) pair.second);
        }

    }

    public List getHazards() {
        return this.hazards;
    }

    public LatLng getTargetLocation() {
        return this.targetLocation;
    }

    public LatLng getGreenCenter() {
        return this.greenCenter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LatLng getFrontCut() {
        return this.frontCut;
    }

    public LatLng getBackCut() {
        return this.backCut;
    }

    public List getOtherLocations() {
        return this.otherLocations;
    }

    /**
     * The order here must match the Parcel constructor; both lists are written as typed LatLng
     * lists.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.targetLocation, flags);
        parcel.writeParcelable(this.greenCenter, flags);
        parcel.writeParcelable(this.frontCut, flags);
        parcel.writeParcelable(this.backCut, flags);
        parcel.writeTypedList(this.hazards);
        parcel.writeTypedList(this.otherLocations);
        parcel.writeInt(this.holeNumber);
    }
}
