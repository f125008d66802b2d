/*
 * Sorts the straight-line distance between a map point and a device location into five ordered
 * bands, from S (closest) to XXL (farthest). Each band carries a rank so two bands can be compared
 * with isAtMost.
 */
package app.round;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import app.util3.GeoUtils;

/**
 * Splits distances between a point and a location into categories
 */
public enum DistanceBand {
    XXL(4),
    XL(3),
    L(2),
    M(1),
    S(0);

    /**
     * The limits are given in yards and stored in meters, because Location.distanceTo returns
     * meters.
     */
    private static final double SHORT_LIMIT = GeoUtils.yardsToMeters(150);
    private static final double MEDIUM_LIMIT = GeoUtils.yardsToMeters(200);
    private static final double LONG_LIMIT = GeoUtils.yardsToMeters(999);

    private int value;

    DistanceBand(int value) {
        this.value = value;
    }

    public static DistanceBand classify(LatLng ll, Location origin) {
        Location d = GeoUtils.toLocation(ll);
        double distance = d.distanceTo(origin);

        if (distance <= SHORT_LIMIT) {
            return S;
        }

        if (distance <= MEDIUM_LIMIT) {
            return M;
        }

        if (distance <= LONG_LIMIT) {
            return L;
        }

        // Past the long limit, XL reaches to twice the sum of that limit and the origin's accuracy
        // radius, so a less precise fix widens XL before XXL is returned.
        if (distance <= 2 * (LONG_LIMIT + origin.getAccuracy())) {
            return XL;
        }
        return XXL;
    }

    /**
     * Compares by rank, so S.isAtMost(M) is true and XL.isAtMost(L) is false.
     */
    public boolean isAtMost(DistanceBand band) {
        return value <= band.value;
    }
}
