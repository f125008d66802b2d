package graphics;

import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Handy scale functions
 */
public final class GeoUtils {
    //distance between 2 lat/lon pts in yards
    public static double distanceYards(LatLng latLngA, LatLng latLngB) {
        Location a = new Location("p1");
        a.setLatitude(latLngA.latitude);
        a.setLongitude(latLngA.longitude);
        Location b = new Location("p2");
        b.setLatitude(latLngB.latitude);
        b.setLongitude(latLngB.longitude);
        // distanceTo gives meters. The provider names are only labels.
        return metersToYards(a.distanceTo(b));
    }

    //converts length in meters to that of yards
    public static double metersToYards(double meters) {
        // One yard is 0.9144 m, so 1/0.9144 is about 1.0936133. Example: 100 m is about 109.36 yd.
        return meters * 1.0936133;
    }

    //Conversion helpers

    //converts Android color representation (ARGB where each component is between 0 and 255) to floating point (RGBA with each component between 0f and 1f)
    public static float[] colorToFloats(int color) {
        //Red Green Blue follow the same order as GLSL vector
        float r, g, b, a;
        // Example: 0x80FF0000 gives {1, 0, 0, about 0.502}.
        r = (float) Color.red(color) / 255.0f;
        g = (float) Color.green(color) / 255.0f;
        b = (float) Color.blue(color) / 255.0f;
        a = (float) Color.alpha(color) / 255.0f;
        return new float[]{r, g, b, a};
    }

    public static float[] pointToVertex(PointF pt) {
        // z is 0 to match the 3-float vertex layout used by the quads.
        return new float[]{pt.x, pt.y, 0.0f};
    }
}
