/*
 * Sorts the distance from a fixed target coordinate into three levels. Level 1 covers an unknown
 * location or more than 3000 miles, level 2 more than 5 miles, and level 3 covers 5 miles or less.
 */
package app.session;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import app.util3.GeoUtils;

/**
 * Provides functionality to check how near the user is to a target point.
 */
public class ProximityChecker {
  /**
   * 8800 yards is exactly 5 miles, the same boundary as level 3 below.
   */
  public static final double OUTER_RADIUS = GeoUtils.yardsToMeters(8800.0);

  private final Location target;

  public ProximityChecker(LatLng coordinate) {
    target = GeoUtils.toLocation(coordinate);
  }

  public int getProximityLevel(Location current) {
    if (current == null) {
      return 1;
    }

    // distanceTo returns meters; for example, 10,000 m is about 6.2 miles, which gives level 2.
    float distance = current.distanceTo(target);
    double miles = GeoUtils.metersToMiles(distance);
    if (miles > 3000.0) return 1;
    if (miles > 5.0) return 2;
    return 3;
  }
}
