/*
 * Helpers converting between Android Location, LatLng and micro-degree integers, plus a flat-plane
 * distance estimate in yards or meters.
 */
package geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public final class LocationUtils {

	public static Location createLocation(double latitude, double longtitude) {
		Location result = new Location("");
		result.setLatitude(latitude);
		result.setLongitude(longtitude);
		return result;
	}

	public static double microToDegrees(int microDegrees) {
		// For example, 37500000 micro-degrees gives 37.5 degrees.
		return microDegrees / 1.0E6;
	}

	public static double distanceBetween(Location a, Location b, boolean asMeters) {
		double result = equirectangularDistance(a.getLongitude(), b.getLongitude(), a.getLatitude(), b.getLatitude());
		if (asMeters) {
			// The equirectangular result is in yards, so meters need this conversion.
			result = yardsToMeters(result);
		}
		return result;
	}

	/**
	 * Treats the area as flat: the latitude difference uses fixed yards per degree, the longitude
	 * difference is shrunk by the cosine of latitude1, and Pythagoras combines them.
	 */
	private static double equirectangularDistance(double longitude1, double longitude2, double latitude1, double latitude2) {
		// yards per degree of longitude at latitude1
		double lngYards = Math.cos(latitude1 * 0.017453292519943334) * 6.96256E06 * 0.017453292519943334;
		// fixed yards per degree of latitude
		double y = (latitude1 - latitude2) * 121677.5;
		double x = (longitude1 - longitude2) * lngYards;
		return Math.sqrt(y * y + x * x);
	}

	public static LatLng toLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public static double yardsToMeters(double distance) {
		// Divides by yards per meter, so 1093.6133 yards gives 1000 meters.
		return distance / 1.0936133;
	}
}
