/*
 * Converts between pixel positions on a hole image and geographic LatLng values. toLatLng takes a
 * point relative to the fixed screen centre (889, 1242), scales it by pixelScale, rotates it by
 * the hole angle, then divides each axis by its scale to get degree offsets from a shifted origin.
 * toPoint runs the same steps in reverse order with the inverse rotation, so the two round-trip up
 * to the float precision of PointF.
 */
package geo;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

import golf.CourseHeader;
import golf.HoleVue;

public class MapProjection {

	private static final float GUIDESCREEN_HALF_HEIGHT = 1242.0F;
	private static final float GUIDESCREEN_HALF_WIDTH = 889.0F;

	private final double sinAngle;
	private final double cosAngle;

	private final double pixelScale;

	private final double originLat;
	private final double originLng;

	private final int latScale;
	private final int lngScale;

	public MapProjection(double lat, double lng, double pixelScale, double angle, int latScale, int lngScale) {
		// fixed offset of the origin in degrees
		this.originLat = lat + 0.00028;
		this.originLng = lng - 0.00028;

		this.pixelScale = pixelScale;

		// The angle arrives in degrees; only its sine and cosine are kept.
		double rotation = Math.toRadians(angle);
		this.cosAngle = Math.cos(rotation);
		this.sinAngle = Math.sin(rotation);

		// After the factor of ten, a rotated offset of latScale units equals one degree of
		// latitude, and likewise lngScale units for longitude.
		this.latScale = latScale * 10;
		this.lngScale = lngScale * 10;
	}

	/**
	 * Takes position, scale and rotation from the hole and per-degree yard values from the course
	 * header.
	 */
	public MapProjection(HoleVue hole, CourseHeader header) {
		this(hole.getLatitude(), hole.getLongitude(), hole.getScaleFactor(), hole.getRotation(),
				header.getYardsPerLatitude(), header.getYardsPerLongitude());
	}

	public LatLng toLatLng(PointF point) {
		// The screen centre (889, 1242) maps exactly to the origin, because both offsets become
		// zero.
		double x = (point.x - GUIDESCREEN_HALF_WIDTH) * pixelScale;
		double y = (point.y - GUIDESCREEN_HALF_HEIGHT) * pixelScale;

		double xrotcosy = x * cosAngle + y * sinAngle;
		double xrotsiny = -x * sinAngle + y * cosAngle;

		double longitude = xrotcosy / lngScale;
		double latitude = xrotsiny / latScale;

		longitude += originLng;
		latitude += originLat;

		return new LatLng(latitude, longitude);
	}

	public PointF toPoint(LatLng latlng) {
		double longitude = (latlng.longitude - originLng);
		double latitude = (latlng.latitude - originLat);

		double xrotcosy = longitude * lngScale;
		double xrotsiny = latitude * latScale;

		double x = xrotcosy * cosAngle - xrotsiny * sinAngle;
		double y = xrotcosy * sinAngle + xrotsiny * cosAngle;

		// Dividing before re-centering mirrors toLatLng, which multiplies after centering.
		x /= pixelScale;
		y /= pixelScale;

		x += GUIDESCREEN_HALF_WIDTH;
		y += GUIDESCREEN_HALF_HEIGHT;

		return new PointF((float) x, (float) y);
	}
}
