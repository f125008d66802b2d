/*
 * Builds the green and hazard points of one hole, either from a course's target list or from a
 * parcel. forHole sorts the hole's targets into a green center, water hazards and other hazards,
 * takes the front edge and flag from the hole's green data, and picks a back cut with findBackCut.
 * projectOnMap can later replace the front edge and flag with points found on the screen along the
 * hole's route. It needs holeNumber, which only forHole and the parcel constructor set.
 */
package app.round;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import golf.Course;
import golf.Green;
import golf.Hole;
import golf.Target;
import app.round2.RouteSegmentFinder;
import app.util3.GeoUtils;
import map.overlay.MapController;

import java.util.ArrayList;
import java.util.List;

public class HoleLayout implements Parcelable {
    // Target types of a hole's targets
    private static final int BZ_GREEN_LOCATION = 0;
    private static final int BZ_HAZARD_WET = 4;
    private static final int BZ_BACKCUT = 61;

    /**
     * frontEdge and flagLocation are not final because projectOnMap overwrites them.
     */
    private LatLng frontEdge;
    private LatLng flagLocation;
    private final LatLng greenCenter;
    private final LatLng backCut;
    private final List<LatLng> otherHazards;
    private final List<LatLng> waterHazards;
    /**
     * Stays 0 when the public constructor is used, because only forHole and the parcel constructor
     * assign it.
     */
    private int holeNumber;

    /**
     * The green center and back cut must be non-null, but the front edge and flag may be null. The
     * two lists are stored as passed and are not copied.
     */
    public HoleLayout(
        LatLng frontEdge, LatLng greenCenter, LatLng flagLocation, LatLng backCut, List<LatLng> waterHazards,
        List<LatLng> otherHazards) {
        if (greenCenter == null || backCut == null) {
            throw new IllegalStateException("Cursor should return values for greenCenterLocation, backCut");
        }

        this.frontEdge = frontEdge;
        this.greenCenter = greenCenter;
        this.flagLocation = flagLocation;
        this.backCut = backCut;
        this.otherHazards = otherHazards;
        this.waterHazards = waterHazards;
    }

    /**
     * Keeps the back-cut target that lies farthest from the green. If the hole has no back-cut
     * target, it falls back to the farthest target of any other type. For example, back cuts at 20
     * m and 35 m give the 35 m one. The starting value of -1 makes even a target at distance 0 win
     * the first comparison. The result is null only when the hole has no targets.
     */
    private static LatLng findBackCut(Hole hole, LatLng greenLocation) {
        LatLng backCut = null, backFallback = null;
        double cutDiff = -1, fallbackDiff = -1;
        for (Target bz : hole.getTargets()) {
            LatLng bzPos = new LatLng(bz.getLatitude(), bz.getLongitude());
            double diff = GeoUtils.distanceRoundedPoints(greenLocation, bzPos, true);
            if (bz.getTargetType() == BZ_BACKCUT) {
                if (diff > cutDiff) {
                    backCut = bzPos;
                    cutDiff = diff;
                }
            } else {
                if (diff > fallbackDiff) {
                    backFallback = bzPos;
                    fallbackDiff = diff;
                }
            }
        }
        if (backCut == null) {
            backCut = backFallback;
        }
        return backCut;
    }

    public static HoleLayout forHole(Course course, int holeNo) {
        LatLng greenLocation = null, flagLocation;
        List<LatLng> waterHazards = new ArrayList<>();
        List<LatLng> otherHazards = new ArrayList<>();
        // holeNo is 1-based. An index out of range throws from the list before the null check is
        // reached.
        Hole hole = course.getHoles().get(holeNo - 1);
        if (hole == null) {
            throw new IllegalStateException("Can not get Hole " + (holeNo - 1) +
                " for course version id=" + course.getHeader().getCourseVersionId());
        }
        // If several type-0 targets exist, the last one wins. Every type other than 0 and 4, back
        // cuts included, goes into otherHazards.
        for (Target bz : hole.getTargets()) {
            LatLng location = new LatLng(bz.getLatitude(), bz.getLongitude());
            if (bz.getTargetType() == BZ_GREEN_LOCATION) {
                greenLocation = location;
            } else if (bz.getTargetType() == BZ_HAZARD_WET) {
                waterHazards.add(location);
            } else {
                otherHazards.add(location);
            }
        }
        // frontEdge comes from the green's getBack() and the flag from getFront(), with
        // getProFront() as the flag's fallback. The survey center is used only when no type-0
        // target set the green location.
        Green pro = hole.getPointVisitor();
        LatLng frontEdge = null;
        if (pro != null) {
            flagLocation = null;
            Target back = pro.getBack();
            if (back != null) {
                frontEdge = new LatLng(back.getLatitude(), back.getLongitude());
            }
            Target front = pro.getFront();
            if (front != null) {
                flagLocation = new LatLng(front.getLatitude(), front.getLongitude());
            }
            if (flagLocation == null && pro.getProFront() != null) {
                flagLocation = new LatLng(pro.getProFront().getLatitude(), pro.getProFront().getLongitude());
            }
            if (greenLocation == null && pro.getSurveyCenter() != null) {
                greenLocation = new LatLng(pro.getSurveyCenter().getLatitude(), pro.getSurveyCenter().getLongitude());
            }
        } else {
            flagLocation = null;
        }
        // If neither source yielded a green location, the constructor throws
        // IllegalStateException.
        HoleLayout layout = new HoleLayout(frontEdge, greenLocation, flagLocation,
            findBackCut(hole, greenLocation), waterHazards, otherHazards);
        layout.holeNumber = holeNo;
        return layout;
    }

    /**
     * Both points are cleared first, so they stay null whenever no route intersection is found.
     * With a pro front, the flag is that point and the front edge is the intersection nearest to
     * it, measured toward the green center on screen. Without one, the search starts from the back
     * cut, and the returned pair supplies the flag (first) and the front edge (second).
     */
    public void projectOnMap(MapController.PointConverter converter, Course course) {
        frontEdge = null;
        flagLocation = null;
        RouteSegmentFinder finder = new RouteSegmentFinder(course, converter);
        finder.loadRoute(getHoleNumber() - 1);
        PointF greenOnScreen = converter.toScreen(getGreenCenter());
        Green pro = course.getHoles().get(getHoleNumber() - 1).getPointVisitor();
        PointF intersectionOnScreen;
        if (pro != null && pro.getProFront() != null) {
            flagLocation = new LatLng(pro.getProFront().getLatitude(), pro.getProFront().getLongitude());
            intersectionOnScreen =
                finder.findNearestIntersection(converter.toScreen(flagLocation), greenOnScreen).second;
            if (intersectionOnScreen == null) {
                return;
            }
        } else {
            Pair<PointF, PointF> p =
                finder.findNearestIntersection(converter.toScreen(getBackCut()), greenOnScreen);
            //noinspection SuspiciousNameCombination
            if (p.first != null) {
                flagLocation = converter.fromScreen(p.first);
            }
            intersectionOnScreen = p.second;
            if (intersectionOnScreen == null) {
                return;
            }
        }
        frontEdge = converter.fromScreen(intersectionOnScreen);
    }

    /**
     * Reads in the order writeToParcel writes: flag, green, front edge, back cut, water, other,
     * hole number.
     */
    HoleLayout(Parcel in) {
        // LatLng's class loader is passed so readParcelable can rebuild the LatLng values.
        ClassLoader cl = LatLng.class.getClassLoader();
        flagLocation = in.readParcelable(cl);
        greenCenter = in.readParcelable(cl);
        frontEdge = in.readParcelable(cl);
        backCut = in.readParcelable(cl);
        // The lists are created here because readTypedList fills an existing list.
        otherHazards = new ArrayList<>();
        waterHazards = new ArrayList<>();
        in.readTypedList(waterHazards, LatLng.CREATOR);
        in.readTypedList(otherHazards, LatLng.CREATOR);
        holeNumber = in.readInt();
    }

    public LatLng getBackCut() {
        return backCut;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the parcel constructor's read order exactly, or the fields shift.
     * writeParcelable also carries null points, which come back as null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(flagLocation, flags);
        out.writeParcelable(greenCenter, flags);
        out.writeParcelable(frontEdge, flags);
        out.writeParcelable(backCut, flags);
        out.writeTypedList(waterHazards);
        out.writeTypedList(otherHazards);
        out.writeInt(holeNumber);
    }

    /**
     * Android requires this static CREATOR for the parcel constructor to be reachable.
     */
    public static final Parcelable.Creator<HoleLayout> CREATOR =
        new Parcelable.Creator<HoleLayout>() {
            @Override
            public HoleLayout createFromParcel(Parcel in) {
                return new HoleLayout(in);
            }

            @Override
            public HoleLayout[] newArray(int size) {
                return new HoleLayout[size];
            }
        };

    /**
     * Returns the live list, so any change a caller makes is seen by this layout.
     */
    public List<LatLng> getWaterHazards() {
        return waterHazards;
    }

    public LatLng getFrontEdge() {
        return frontEdge;
    }

    public LatLng getGreenCenter() {
        return greenCenter;
    }

    public LatLng getFlag() {
        return flagLocation;
    }

    public int getHoleNumber() {
        return holeNumber;
    }

    public List<LatLng> getOtherHazards() {
        return otherHazards;
    }
}
