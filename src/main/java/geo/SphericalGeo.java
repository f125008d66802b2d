/*
 * Great-circle math on a sphere of radius 6371009 m. initialBearing gives the starting direction
 * from one LatLng to another in degrees within [-180, 180). destination walks a distance in meters
 * along a bearing. Both work in radians with sines and cosines of latitude and convert back to
 * degrees.
 */
package geo;

import com.google.android.gms.maps.model.LatLng;

public class SphericalGeo {

    private static final double RADIUS_METERS = 6371009;

    public static double initialBearing(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLng = Math.toRadians(b.longitude) - Math.toRadians(a.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 yields (-180, 180]; wrapping only moves exactly 180 to -180, e.g. heading due
        // south from (10, 0) to (0, 0).
        return AngleUtils.wrapInRange(Math.toDegrees(Math.atan2(y, x)), -180, 180);
    }

    /**
     * @param a        origin point
     * @param distance distance in meters
     * @param bearing  bearing in degrees
     * @return destination point
     */
    public static LatLng destination(LatLng a, double distance, double bearing) {
        // Meters divided by the radius gives the central angle in radians, e.g. 1000 m is about
        // 0.000157 rad.
        double angularDistance = distance / RADIUS_METERS;
        double bearingRad = Math.toRadians(bearing);
        double lat = Math.toRadians(a.latitude);
        double lng = Math.toRadians(a.longitude);

        double cosDist = Math.cos(angularDistance);
        double sinDist = Math.sin(angularDistance);
        double sinLat = Math.sin(lat);
        double sinDistCosLat = sinDist * Math.cos(lat);
        // sine of the destination latitude
        double sinDestLat = cosDist * sinLat + Math.cos(bearingRad) * sinDistCosLat;
        // atan2 gives the longitude change from the bearing's east component and the remaining
        // cosine term.
        double dLng = Math.atan2(sinDistCosLat * Math.sin(bearingRad), cosDist - sinLat * sinDestLat);

        // asin turns sinDestLat back into a latitude; lng + dLng is passed to LatLng without
        // wrapping.
        return new LatLng(Math.toDegrees(Math.asin(sinDestLat)), Math.toDegrees(lng + dLng));
    }
}
