/*
 * Formats distances under 100 with no decimals and larger ones in compact-count form, also with no
 * decimals.
 */
package app.round2;

import app.util3.TextFormats;

public class DistanceFormat {
    public static String formatDistance(double distance) {
        if (distance < 100) {
            return TextFormats.formatDouble(distance, 0);
        } else {
            return TextFormats.formatCompactCount(distance, 0);
        }
    }
}
