package app.util3;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import app.model.LocationFix;
import geo.LocationUtils;

/**
 * Conversions between LatLng, Location and LocationFix, and rounded distances in yards or metres.
 */
public final class GeoUtils {

    private GeoUtils() {
    }

    public static double yardsToMeters(double yards) {
        return LocationUtils.yardsToMeters(yards);
    }

    public static double metersToMiles(double meters) {
        return meters / 1609.344;
    }

    public static Location toLocation(LatLng latLng) {
        return LocationUtils.createLocation(latLng.latitude, latLng.longitude);
    }

    public static LatLng toLatLng(Location location) {
        return LocationUtils.toLatLng(location);
    }

    /**
     * A phone fix: its provider and time, fix quality 2 (a 2D/3D position).
     */
    public static LocationFix toGpsFix(Location location) {
        return new LocationFix.LocationFixBuilder().setLat(location.getLatitude()).setLon(location.getLongitude())
                .setTime(location.getTime()).setProvider(location.getProvider()).setFix((byte) 2).build();
    }

    /**
     * A fix standing at a map point, timed now.
     */
    public static LocationFix toGpsFixFromPoint(LatLng point) {
        return new LocationFix.LocationFixBuilder().setLat(point.latitude).setLon(point.longitude)
                .setTime(System.currentTimeMillis()).setProvider("").setFix((byte) 2).build();
    }

    public static double distanceMetersRaw(LatLng a, LatLng b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    public static double distanceMetersPoints(LatLng a, LatLng b) {
        return LocationUtils.distanceBetween(toLocation(a), toLocation(b), true);
    }

    public static int distanceRoundedPoints(LatLng a, LatLng b, boolean metric) {
        return distanceRoundedLocations(toLocation(a), toLocation(b), metric);
    }

    /**
     * Metres when metric, else yards, rounded to the nearest whole unit.
     */
    public static int distanceRoundedLocations(Location a, Location b, boolean metric) {
        return (int) Math.round(LocationUtils.distanceBetween(a, b, metric));
    }
}
