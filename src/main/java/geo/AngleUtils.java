/*
 * Wraps values into ranges, e.g. wrapInRange(190, -180, 180) gives -180 + positiveMod(370, 360) =
 * -170.
 */
package geo;

class AngleUtils {

	static double positiveMod(double v, double mod) {
		return (v % mod + mod) % mod;
	}

	static double wrapInRange(double v, double min, double max) {
		return (v >= min && v < max) ? v : (min + positiveMod(v - min, max - min));
	}
}
