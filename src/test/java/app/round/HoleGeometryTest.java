/*
 * Checks the hole map's geometry against hand-worked numbers. It covers a MapProjection turning
 * latitude and longitude into canvas pixels and back, and the pixel box and fit scale MapRenderer
 * derives from a feature polygon. It also covers the yard classes DistanceBand puts a position in,
 * and the hole HoleCalculator picks from a position. Every position is written as a small degree
 * offset from one fixed reference point.
 */
package app.round;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.course.HoleCalculator;
import app.map.MapRenderer;
import geo.MapProjection;
import golf.Course;
import golf.Hole;
import golf.HoleVueFeature;
import golf.Offset;
import golf.PolygonPoint;
import golf.Target;
import map.MapConfig;
import map.overlay.TextureCache;

/** The geometry the hole map rests on: projection, extents, distance bands, nearest hole. */
@RunWith(RobolectricTestRunner.class)
public class HoleGeometryTest {

    /**
     * The reference point every test offsets from.
     */
    private static final double LAT = 32.87, LON = -116.90;

    /**
     * Builds a fix under the "gps" provider. Accuracy is in metres, as Location defines it, and
     * only the distance band test varies it.
     */
    private static Location at(double lat, double lon, float accuracy) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void projectionPutsTheViewOriginAtTheCentreAndScalesTenthsOfYardsPerPixel() {
        // The arguments are the reference point, 2 tenths of a yard per pixel, a rotation of 0
        // degrees and two degree scales. The ten-yard step below divides by 121677, the first of
        // these, as yards per degree of latitude.
        MapProjection north = new MapProjection(LAT, LON, 2.0, 0, 121677, 102180);
        // This point is pinned to pixel (889, 1242), and the other checks are measured from it.
        PointF centre = north.toPoint(new LatLng(LAT + 0.00028, LON - 0.00028));
        assertEquals(889, centre.x, 0.01);
        assertEquals(1242, centre.y, 0.01);
        // 10 yards north are 100 tenths of a yard: 50 pixels along y at 2 tenths a pixel.
        PointF tenNorth = north.toPoint(new LatLng(LAT + 0.00028 + 10.0 / 121677, LON - 0.00028));
        assertEquals(1242 + 50, tenNorth.y, 0.01);
        // Turned by 90 degrees, north runs along x; the way back gives the same place.
        MapProjection turned = new MapProjection(LAT, LON, 2.0, 90, 121677, 102180);
        PointF p = turned.toPoint(new LatLng(LAT + 0.00028 + 10.0 / 121677, LON - 0.00028));
        // Turned 90 degrees, the 50 pixel northward step lands on x with its sign flipped, so 889
        // becomes 839.
        assertEquals(889 - 50, p.x, 0.01);
        // toLatLng inverts toPoint: a pixel taken out to a LatLng and back comes within 0.01
        // pixels of where it started, so the rotation is undone as well as applied.
        LatLng back = turned.toLatLng(new PointF(300, 2000));
        PointF again = turned.toPoint(back);
        assertEquals(300, again.x, 0.01);
        assertEquals(2000, again.y, 0.01);
    }

    @Test
    public void extentIsTheFlippedBoxOfTheFeaturesAndFitsTheHeight() {
        MapConfig config = new MapConfig(RuntimeEnvironment.getApplication());
        MapRenderer renderer = new MapRenderer(config, new TextureCache(config));
        HoleVueFeature fairway = new HoleVueFeature();
        fairway.setType((byte) 8);
        List<PolygonPoint> points = new ArrayList<>();
        // The points are in file coordinates. Flipped against the 2300 pixel canvas, y values 300,
        // 1450 and 900 become 2000, 850 and 1400, which gives the expected box of x 100 to 400 and
        // y 850 to 2000.
        for (int[] xy : new int[][]{{100, 300}, {400, 1450}, {250, 900}}) {
            PolygonPoint point = new PolygonPoint();
            point.setOffset(new Offset(xy[0], xy[1]));
            points.add(point);
        }
        fairway.setFeaturePoints(points);
        // No separate polygons are passed, so the extent comes from the one fairway alone.
        renderer.setFeatures(Collections.singletonList(fairway), Collections.<golf.Polygon>emptyList());
        // File y runs down from the top of a 2300 pixel canvas.
        assertEquals(new Rect(100, 850, 400, 2000), renderer.getExtent());
        // The box is 2000 minus 850, or 1150 pixels tall, and the fit scale is the canvas height
        // over that: 2300 / 1150 = 2.
        assertEquals(2300f / 1150, renderer.getFitScale(), 0.001);
    }

    @Test
    public void distanceBandsAreInclusiveYardLimitsAndTheOuterBandGrowsWithAccuracy() {
        LatLng green = new LatLng(LAT, LON);
        double yard = 1 / 121677.5; // a yard north, in degrees
        // 149.9 yards is S and 151 is M, so the S limit lies between them. An accuracy of 5 leaves
        // the outer band at its base limit.
        assertEquals(DistanceBand.S, DistanceBand.classify(green, at(LAT + 149.9 * yard, LON, 5)));
        assertEquals(DistanceBand.M, DistanceBand.classify(green, at(LAT + 151 * yard, LON, 5)));
        assertEquals(DistanceBand.L, DistanceBand.classify(green, at(LAT + 998 * yard, LON, 5)));
        assertEquals(DistanceBand.XL, DistanceBand.classify(green, at(LAT + 1500 * yard, LON, 5)));
        assertEquals(DistanceBand.XXL, DistanceBand.classify(green, at(LAT + 2100 * yard, LON, 5)));
        // The same 2100 yards with accuracy 200 falls back to XL, so a larger accuracy raises the
        // XL upper limit past this distance.
        assertEquals(DistanceBand.XL, DistanceBand.classify(green, at(LAT + 2100 * yard, LON, 200)));
        // isAtMost follows the band order: M is within L, while XL is not.
        assertTrue(DistanceBand.M.isAtMost(DistanceBand.L));
        assertFalse(DistanceBand.XL.isAtMost(DistanceBand.L));
    }

    /**
     * Takes latitude, longitude pairs and makes one Target per pair. An odd count reads past the
     * end of the array and throws.
     */
    private static Hole hole(double... latLons) {
        List<Target> targets = new ArrayList<>();
        for (int i = 0; i < latLons.length; i += 2) {
            Target t = new Target(0);
            t.setLatitude(latLons[i]);
            t.setLongitude(latLons[i + 1]);
            targets.add(t);
        }
        Hole hole = new Hole();
        hole.setTargets(targets);
        return hole;
    }

    @Test
    public void holeCalculatorPicksTheHoleWithTheNearestTargetAndKeepsTheCurrentOnATie() {
        Course course = new Course(0);
        // Hole 1 has targets at the reference point and 0.001 degrees north. Holes 2 and 3 each
        // have one identical target 0.002 degrees east.
        course.setHoles(Arrays.asList(hole(LAT, LON, LAT + 0.001, LON), hole(LAT, LON + 0.002), hole(LAT, LON + 0.002)));
        HoleCalculator calculator = new HoleCalculator(course);
        // Holes are numbered from 1, and the second argument is the current hole. A position
        // 0.0012 north is 0.0002 from hole 1's northern target, nearer than any other, so the
        // answer is 1 even though the current hole is 2.
        assertEquals(1, calculator.findHoleIndex(at(LAT + 0.0012, LON, 5), 2));
        // At 0.0015 east, holes 2 and 3 tie at 0.0005 and hole 1 is 0.0015 away. The current hole
        // 1 is not in the tie, so the first tied hole, 2, wins.
        assertEquals(2, calculator.findHoleIndex(at(LAT, LON + 0.0015, 5), 1));
        // Holes 2 and 3 share a target: the current hole keeps it.
        assertEquals(3, calculator.findHoleIndex(at(LAT, LON + 0.0021, 5), 3));
        // With no holes there is nothing to compare, so the current index 7 comes back unchanged
        // although it names no hole.
        assertEquals(7, new HoleCalculator(new Course(0) {{ setHoles(new ArrayList<Hole>()); }}).findHoleIndex(at(LAT, LON, 5), 7));
    }
}
